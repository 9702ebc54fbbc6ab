/*
 * Defines one quest stage as an immutable, validated record of its ID, text, 1–64 objectives,
 * optional location, advance-notification flag, start and completion callbacks, and objective
 * rule. The shorter constructors and of fill in defaults, and the with-style methods copy every
 * other field, so each change goes back through the compact constructor and is validated again.
 * toJson and fromJson round-trip the stage, omitting default-valued fields on write and supplying
 * the same defaults on read.
 */
package net.evvavo.shels_quest_book.quest.definition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.content.callback.LifecycleCallbacks;

public record QuestStage(
        String id,
        String title,
        String description,
        List<QuestDefinition.Objective> objectives,
        QuestLocation location,
        boolean notifyOnAdvance,
        LifecycleCallbacks callbacks,
        QuestObjectiveRule objectiveRule) {
    public QuestStage(
            String id,
            String title,
            String description,
            List<QuestDefinition.Objective> objectives,
            QuestLocation location,
            boolean notifyOnAdvance,
            LifecycleCallbacks callbacks) {
        // The rule defaults to ALL, which requires every non-optional objective.
        this(id, title, description, objectives, location, notifyOnAdvance, callbacks, QuestObjectiveRule.ALL);
    }

    public QuestStage(
            String id,
            String title,
            String description,
            List<QuestDefinition.Objective> objectives,
            QuestLocation location,
            boolean notifyOnAdvance) {
        this(id, title, description, objectives, location, notifyOnAdvance, LifecycleCallbacks.EMPTY);
    }

    public QuestStage {
        // This is called with the two event names that onStart and onComplete use, before any
        // other field is checked.
        callbacks.requireOnly("on_start", "on_complete");
        // The description may be empty but not null, the title must have non-blank text, and both
        // are capped at 32767 characters.
        if (id == null || !id.matches("[a-z0-9_./-]+") || title == null
                || title.isBlank() || title.length() > 32767 || description == null
                || description.length() > 32767)
            throw new IllegalArgumentException("阶段必须具有有效 ID 和标题");
        // Reassigning the parameter stores an unmodifiable copy in the field, so later changes to
        // the caller's list do not reach the stage.
        objectives = List.copyOf(objectives);
        if (objectives.isEmpty() || objectives.size() > 64)
            throw new IllegalArgumentException("每个阶段需要 1–64 个目标");
        // The rule is checked against the copied list only after its size is known to be 1–64.
        objectiveRule.validate(objectives);
    }

    public static QuestStage of(String id, String title, QuestDefinition.Objective... objectives) {
        // The stage gets no description or location, notification on, no callbacks and the ALL
        // rule.
        return new QuestStage(id, title, "", List.of(objectives), null, true);
    }

    public QuestStage withDescription(String value) {
        return new QuestStage(id, title, value, objectives, location, notifyOnAdvance, callbacks, objectiveRule);
    }

    public QuestStage withLocation(QuestLocation value) {
        return new QuestStage(id, title, description, objectives, value, notifyOnAdvance, callbacks, objectiveRule);
    }

    public QuestStage silent() {
        return new QuestStage(id, title, description, objectives, location, false, callbacks, objectiveRule);
    }

    public QuestStage withObjectiveRule(QuestObjectiveRule value) {
        return new QuestStage(id, title, description, objectives, location, notifyOnAdvance, callbacks, value);
    }

    public QuestStage onStart(DialogueAction... actions) {
        return withCallbacks(callbacks.with("on_start", actions));
    }

    public QuestStage onComplete(DialogueAction... actions) {
        return withCallbacks(callbacks.with("on_complete", actions));
    }

    private QuestStage withCallbacks(LifecycleCallbacks value) {
        return new QuestStage(id, title, description, objectives, location, notifyOnAdvance, value, objectiveRule);
    }

    public JsonObject toJson() {
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("title", title);
        data.addProperty("description", description);
        data.addProperty("notify_on_advance", notifyOnAdvance);
        // This runs on the fresh object, so for ALL the remove does nothing and the field is
        // simply absent.
        objectiveRule.write(data);
        // Callbacks are written only when events() is non-empty, matching fromJson's EMPTY
        // default.
        if (!callbacks.events().isEmpty()) data.add("callbacks", callbacks.toJson());
        JsonArray objectiveArray = new JsonArray();
        for (QuestDefinition.Objective objective : objectives) {
            JsonObject value = new JsonObject();
            value.addProperty("id", objective.id());
            value.addProperty("type", objective.type());
            value.addProperty("target", objective.target());
            value.addProperty("count", objective.count());
            value.addProperty("label", objective.label());
            value.add("data", objective.data());
            // The optional and conditions fields are written only when they differ from the
            // default.
            if (objective.optional()) value.addProperty("optional", true);
            if (!objective.conditions().unconditional()) value.add("conditions", objective.conditions().json());
            objectiveArray.add(value);
        }
        data.add("objectives", objectiveArray);
        if (location != null) data.add("location", location.toJson());
        return data;
    }

    public static QuestStage fromJson(JsonObject data) {
        // Any key outside this list, misspellings included, rejects the whole stage.
        if (!List.of(
                "id", "title", "description", "objectives", "location", "notify_on_advance", "callbacks",
                QuestObjectiveRule.FIELD)
                .containsAll(data.keySet()))
            throw new IllegalArgumentException("阶段定义含未知字段：" + data.keySet());
        if (!data.has("objectives") || !data.get("objectives").isJsonArray())
            throw new IllegalArgumentException("阶段缺少 objectives 数组");
        ArrayList<QuestDefinition.Objective> objectives = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("objectives"))
            objectives.add(QuestDefinition.objectiveFromJson(element.getAsJsonObject()));
        // This is checked explicitly because getAsBoolean would read a string such as "yes" as
        // false instead of failing.
        if (data.has("notify_on_advance") && (!data.get("notify_on_advance").isJsonPrimitive()
                || !data.getAsJsonPrimitive("notify_on_advance").isBoolean()))
            throw new IllegalArgumentException("notify_on_advance 必须为布尔值");
        // An empty objectives array is caught by the constructor's 1–64 check rather than here.
        return new QuestStage(
                data.get("id").getAsString(),
                data.get("title").getAsString(),
                data.has("description") ? data.get("description").getAsString() : "",
                objectives,
                data.has("location") ? QuestLocation.fromJson(data.getAsJsonObject("location")) : null,
                !data.has("notify_on_advance") || data.get("notify_on_advance").getAsBoolean(),
                data.has("callbacks") ? LifecycleCallbacks.fromJson(data.get("callbacks")) : LifecycleCallbacks.EMPTY,
                QuestObjectiveRule.fromJson(data));
    }
}
