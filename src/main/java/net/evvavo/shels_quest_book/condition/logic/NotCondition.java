/*
 * Inverts a single child condition. The child is parsed from the condition key through
 * config.parse and written back as its own nested json() output, so NOT can wrap any condition,
 * including ALL or ANY groups.
 */
package net.evvavo.shels_quest_book.condition.logic;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;

public class NotCondition extends Condition {
    public static final String TYPE = "shels_quest_book:not";

    private final Condition condition;

    public NotCondition(Condition condition) {
        // The child is required, so test never has to handle a missing condition.
        this.condition = Objects.requireNonNull(condition);
    }

    public Condition condition() {
        return condition;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        // No player or context checks are made here; the child's own handling of a missing player
        // decides, so a NOT around a player condition passes when there is no player.
        return !condition.test(context);
    }

    @Override
    protected JsonObject writeParameters() {
        var json = new JsonObject();
        json.add("condition", condition.json());
        return json;
    }

    public static NotCondition fromJson(ConditionConfig config) {
        config.fields("condition");
        // A missing condition key hands null to config.parse; whatever it returns, a null result
        // is rejected by the constructor's requireNonNull.
        return new NotCondition(config.parse(config.data().get("condition")));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringParameter.parameter("condition", true).requiredValue());
    }
}
