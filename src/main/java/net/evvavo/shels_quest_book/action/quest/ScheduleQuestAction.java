/*
 * Schedules a delayed acceptance of a quest for the player. It holds a quest id and a QuestDelay
 * made of a unit and an amount. fromJson parses the unit by id and demands an exact integer
 * amount. writeParameters emits the unit id and amount again, and execute hands the quest and
 * delay to QuestApi.scheduleAccept and returns stay. The editor builds its unit choices from every
 * QuestDelay.Unit value and takes its defaults from this instance's delay.
 */
package net.evvavo.shels_quest_book.action.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.quest.definition.QuestDelay;

/**
 * 延迟接取一个任务。
 */
public class ScheduleQuestAction extends DialogueAction {

    public static final String TYPE = "shels_quest_book:schedule_quest";
    private final String quest;
    private final QuestDelay delay;

    public ScheduleQuestAction(String quest, QuestDelay delay) {
        Condition.requireId(quest);
        this.quest = quest;
        // A null delay fails here at once with NullPointerException, not later in writeParameters
        // or execute.
        this.delay = Objects.requireNonNull(delay);
    }

    @Override
    public String type() {
        return TYPE;
    }

    public static ScheduleQuestAction fromJson(ActionConfig config) {
        config.fields("quest", "delay_unit", "delay_amount");
        String quest = config.text("quest");
        QuestDelay.Unit unit = QuestDelay.Unit.fromId(config.text("delay_unit"));
        JsonElement value = config.data().get("delay_amount");
        // The amount must be a JSON number. A missing field or a string such as "3" is rejected
        // before any conversion.
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("delay_amount 必须为正整数");
        }
        // intValueExact accepts only whole values within int range. 3 and 3.0 both give 3, while
        // 2.5 or 3000000000 throw ArithmeticException. Either exception is rethrown as
        // IllegalArgumentException carrying the original cause.
        try {
            return new ScheduleQuestAction(
                    quest, new QuestDelay(unit, value.getAsBigDecimal().intValueExact()));
        } catch (ArithmeticException | NumberFormatException invalid) {
            throw new IllegalArgumentException("delay_amount 必须为正整数", invalid);
        }
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        data.addProperty("quest", quest);
        data.addProperty("delay_unit", delay.unit().id());
        data.addProperty("delay_amount", delay.amount());
        return data;
    }

    @Override
    public ActionResult execute(ActionContext context) {
        QuestApi.scheduleAccept(context.player(), quest, delay);
        return ActionResult.stay();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        // Builds one choice per unit. Each label is the schedule_quest key prefix followed by the
        // unit id.
        AuthoringParameter.Choice[] choices = Arrays.stream(QuestDelay.Unit.values())
                .map(unit -> new AuthoringParameter.Choice(unit.id(),
                        "authoring.shels_quest_book.schedule_quest." + unit.id()))
                .toArray(AuthoringParameter.Choice[]::new);
        // The unit and amount defaults come from this action's own delay, so they match what
        // writeParameters would emit for it.
        return List.of(
                AuthoringContent.text("quest", "", AuthoringParameter.Editor.QUEST)
                        .label("authoring.shels_quest_book.schedule_quest.target"),
                AuthoringParameter.parameter("delay_unit", delay.unit().id())
                        .requiredValue().choices(choices)
                        .label("authoring.shels_quest_book.schedule_quest.unit")
                        .tooltip("authoring.shels_quest_book.schedule_quest.unit.tooltip"),
                AuthoringParameter.parameter("delay_amount", delay.amount())
                        .requiredValue()
                        .label("authoring.shels_quest_book.schedule_quest.amount")
                        .tooltip("authoring.shels_quest_book.schedule_quest.amount.tooltip")
        );
    }

    private static final String LABEL_PREFIX =
            "authoring.shels_quest_book.schedule_quest.";
}
