/*
 * Combines child conditions with logical AND, passing only when all children pass. fromJson parses
 * each element of the conditions array through config.parse, and writeParameters nests each
 * child's own json() output back into an array in the same order. Both the constructor and
 * fromJson cap the children at 64 per level.
 */
package net.evvavo.shels_quest_book.condition.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class AllCondition extends Condition {
    public static final String TYPE = "shels_quest_book:all";

    /**
     * Immutable copy of the children in their given order; List.of throws on a null element.
     */
    private final List<Condition> conditions;

    public AllCondition(Condition... conditions) {
        this.conditions = List.of(conditions);
        // The size check runs after the copy, so a null child fails first even in an oversized
        // array.
        if (conditions.length > 64) throw new IllegalArgumentException("最多 64 个子条件");
    }

    public List<Condition> conditions() {
        return conditions;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        // allMatch stops at the first failing child, so later children are not tested; an empty
        // list passes.
        return conditions.stream().allMatch(condition -> condition.test(context));
    }

    @Override
    protected JsonObject writeParameters() {
        var json = new JsonObject();
        var array = new JsonArray();
        conditions.forEach(condition -> array.add(condition.json()));
        json.add("conditions", array);
        return json;
    }

    public static AllCondition fromJson(ConditionConfig config) {
        config.fields("conditions");
        JsonElement element = config.data().get("conditions");
        // A missing key, a non-array value or more than 64 elements is rejected before any child
        // is parsed.
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() > 64) {
            throw new IllegalArgumentException("conditions 必须为不超过 64 项的数组");
        }
        var conditions = new ArrayList<Condition>();
        element.getAsJsonArray().forEach(value -> conditions.add(config.parse(value)));
        return new AllCondition(conditions.toArray(Condition[]::new));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringParameter.parameter("conditions", new JsonArray()).requiredValue());
    }
}
