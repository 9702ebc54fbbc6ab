/*
 * A condition that passes when a named quest's current status is one of a configured set. The
 * constructor checks the size of that set, test looks the quest up and checks membership, and
 * writeParameters and fromJson share a status key that holds either one lowercase name or an array
 * of them.
 */
package net.evvavo.shels_quest_book.condition.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

public class QuestStatusCondition extends Condition {

    public static final String TYPE = "shels_quest_book:quest_status";
    private final String quest;
    private final List<QuestProgress.Status> states;

    public QuestStatusCondition(String quest, QuestProgress.Status... states) {
        requireId(quest);
        this.quest = quest;
        // List.of rejects null entries and makes the list immutable; the length check then refuses
        // an empty set or one with more entries than Status has constants, though repeated entries
        // within that bound are kept.
        this.states = List.of(states);
        if (states.length == 0 || states.length > QuestProgress.Status.values().length) {
            throw new IllegalArgumentException("任务状态数量无效");
        }
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean test(ConditionContext context) {
        QuestDefinition definition = context.quest(quest);
        // A quest the context cannot find fails regardless of the configured states.
        return definition != null && states.contains(context.progress().status(definition));
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("quest", quest);
        JsonArray values = new JsonArray();
        states.forEach(status -> values.add(status.name().toLowerCase(Locale.ROOT)));
        // A single state is written as a bare string and several as an array, e.g. [ACTIVE] gives
        // "active" and [ACTIVE, READY] gives ["active","ready"]; fromJson accepts both shapes.
        parameters.add("status", states.size() == 1 ? values.get(0) : values);
        return parameters;
    }

    public static QuestStatusCondition fromJson(ConditionConfig config) {
        config.fields("quest", "status");
        JsonElement root = config.data().get("status");
        ArrayList<QuestProgress.Status> values = new ArrayList<>();
        if (root == null) {
            throw new IllegalArgumentException("缺少任务状态");
        }
        // A bare value is wrapped in a one-element list so both shapes share this loop; an empty
        // array leaves values empty, and the constructor then rejects it.
        for (JsonElement element : root.isJsonArray() ? root.getAsJsonArray().asList() : List.of(root)) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("任务状态必须为文本");
            }
            // Names are upper-cased with Locale.ROOT so parsing does not depend on the server's
            // default locale; an unknown name makes valueOf throw IllegalArgumentException.
            values.add(QuestProgress.Status.valueOf(element.getAsString().toUpperCase(Locale.ROOT)));
        }
        return new QuestStatusCondition(config.text("quest"), values.toArray(QuestProgress.Status[]::new));
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
            AuthoringContent.text("quest", "", AuthoringParameter.Editor.QUEST),
            AuthoringParameter.parameter("status", "active").requiredValue().choices(
                AuthoringContent.choice("active", "status_active"),
                AuthoringContent.choice("ready", "status_ready"),
                AuthoringContent.choice("completed", "status_completed"),
                AuthoringContent.choice("available", "status_available"),
                AuthoringContent.choice("locked", "status_locked")
            )
        );
    }
}
