/*
 * Sends the dialogue to a named node. The target id is checked when the action is built, written
 * back under the target property, reported through targets() and carried in the goto result on
 * execution. Reading and writing use the same single target field, so a parsed action serializes
 * to the same parameters it came from.
 */
package net.evvavo.shels_quest_book.action.flow;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;

public class GoToAction extends DialogueAction {

    public static final String TYPE = "shels_quest_book:goto";
    private final String target;

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * The check runs before the field is set, so every instance holds a target that passed
     * Dialogue.requireNodeId. A bad id stops construction.
     */
    public GoToAction(String target) {
        Dialogue.requireNodeId(target);
        this.target = target;
    }

    public String target() {
        return target;
    }

    public static GoToAction fromJson(ActionConfig config) {
        config.fields("target");
        return new GoToAction(config.text("target"));
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        data.addProperty("target", target);
        return data;
    }

    @Override
    public boolean terminal() {
        return true;
    }

    /**
     * Lists the one node this action can lead to, so code that walks an action's targets sees
     * exactly one entry.
     */
    @Override
    public List<String> targets() {
        return List.of(target);
    }

    @Override
    public ActionResult execute(ActionContext context) {
        return ActionResult.goTo(target);
    }

    /**
     * The editor offers one text field for the target. It starts empty and uses the node picker.
     */
    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(AuthoringContent.text("target", "", AuthoringParameter.Editor.NODE));
    }
}
