/*
 * A dialogue action that, when run, sets one quest flag to true for the acting player. It reads
 * its single "flag" field from action JSON in fromJson, writes it back under the same key in
 * writeParameters, and offers it to the author wand as a required value with the flag editor.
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
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

/** Quest flag setter action. */
public class SetFlagAction extends DialogueAction {
    public static final String TYPE = "shels_quest_book:set_flag";
    private final String flag;

    @Override public String type() { return TYPE; }
    /**
     * The flag goes through Condition.requireId before it is stored, so every instance holds an id
     * that check accepted.
     */
    public SetFlagAction(String flag) { Condition.requireId(flag); this.flag = flag; }
    public String flag() { return flag; }
    public static SetFlagAction fromJson(ActionConfig config) {
        // The text read here goes through the constructor, so flags loaded from JSON get the same
        // id check as flags built in code.
        config.fields("flag"); return new SetFlagAction(config.text("flag"));
    }
    @Override protected JsonObject writeParameters() {
        JsonObject data = new JsonObject(); data.addProperty("flag", flag); return data;
    }
    @Override public ActionResult execute(ActionContext context) {
        // The value written is always true; nothing in this action clears a flag.
        QuestManager.get(context.player()).setFlag(flag, true); return ActionResult.stay();
    }
    @Override public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringContent.text("flag", "", AuthoringParameter.Editor.FLAG));
    }
}
