/*
 * Sets how many of a stage's non-optional objectives must be reached: all of them, any one, or at
 * least a fixed count from 1 to 64. validate checks the rule against the stage's objective list,
 * met applies it with a caller-supplied reached test, and the JSON field is omitted for ALL.
 */
package net.evvavo.shels_quest_book.quest.definition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** 阶段主要目标的完成条件。可选目标不参与全部或数量统计。 */
public record QuestObjectiveRule(Mode mode, int count) {
    public static final String FIELD = "objective_rule";

    public enum Mode {
        ALL,
        ANY,
        AT_LEAST
    }

    public static final QuestObjectiveRule ALL = new QuestObjectiveRule(Mode.ALL, 0);
    public static final QuestObjectiveRule ANY = new QuestObjectiveRule(Mode.ANY, 1);

    public QuestObjectiveRule {
        Objects.requireNonNull(mode);
        // ALL keeps count 0 because its target comes from the objective list, not from this field.
        if (mode == Mode.ALL && count != 0 || mode == Mode.ANY && count != 1
                || mode == Mode.AT_LEAST && (count < 1 || count > 64))
            throw new IllegalArgumentException("主要目标组合数量无效");
    }

    public static QuestObjectiveRule atLeast(int count) {
        return new QuestObjectiveRule(Mode.AT_LEAST, count);
    }

    public int required(List<QuestDefinition.Objective> objectives) {
        return mode == Mode.ALL
                ? (int) objectives.stream().filter(objective -> !objective.optional()).count()
                : count;
    }

    public void validate(List<QuestDefinition.Objective> objectives) {
        // For example, three objectives with one optional under atLeast(3) gives 3 > 2 and fails,
        // and ANY with only optional objectives gives 1 > 0 and fails too.
        if (required(objectives) > ALL.required(objectives))
            throw new IllegalArgumentException("要求达成的主要目标数超过主要目标总数");
    }

    public boolean met(
            List<QuestDefinition.Objective> objectives, Predicate<QuestDefinition.Objective> reached) {
        // Under ALL with only optional objectives the requirement is 0, so this is true at once.
        return objectives.stream().filter(objective -> !objective.optional()).filter(reached).count() >= required(objectives);
    }

    public static QuestObjectiveRule fromJson(JsonObject object) {
        if (!object.has(FIELD))
            return ALL;
        var raw = object.get(FIELD);
        if (raw instanceof JsonPrimitive value) {
            if (value.isString() && value.getAsString().equals("all")) return ALL;
            if (value.isString() && value.getAsString().equals("any")) return ANY;
            if (value.isNumber()) try {
                // Fractions such as 2.5 and values beyond int fall through to the shared error
                // below, while integers outside 1–64 fail in the constructor instead.
                return atLeast(value.getAsBigDecimal().intValueExact());
            } catch (ArithmeticException ignored) {
            }
        }
        throw new IllegalArgumentException(FIELD + " 必须是 all、any 或 1–64 的整数");
    }

    public void write(JsonObject object) {
        switch (mode) {
            // Omitting the field matches fromJson, which reads an absent field as ALL.
            case ALL -> object.remove(FIELD);
            case ANY -> object.addProperty(FIELD, "any");
            case AT_LEAST -> object.addProperty(FIELD, count);
        }
    }
}
