/*
 * Confirms a named quest for the player by calling QuestManager.confirm with the DIALOGUE
 * completion mode. The quest id is checked on construction and is the only parameter, stored under
 * quest. The manager's answer decides whether the action stays or fails.
 */
package net.evvavo.shels_quest_book.action.quest;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

public class ConfirmQuestAction extends DialogueAction {

    public static final String TYPE = "shels_quest_book:confirm_quest";
    private final String quest;

    @Override
    public String type() {
        return TYPE;
    }

    public ConfirmQuestAction(String quest) {
        Condition.requireId(quest);
        this.quest = quest;
    }

    public String quest() {
        return quest;
    }

    public static ConfirmQuestAction fromJson(ActionConfig config) {
        config.fields("quest");
        return new ConfirmQuestAction(config.text("quest"));
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        data.addProperty("quest", quest);
        return data;
    }

    @Override
    public ActionResult execute(ActionContext context) {
        // The mode passed is always DIALOGUE. A true answer gives stay and a false one gives
        // failed. Nothing else in the context is read besides the player.
        return QuestManager.confirm(
                context.player(), quest, QuestDefinition.CompletionMode.DIALOGUE)
                ? ActionResult.stay() : ActionResult.failed();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        // The editor offers one quest field with the quest picker and an empty default.
        return List.of(AuthoringContent.text("quest", "", AuthoringParameter.Editor.QUEST));
    }
}
