/*
 * A dialogue action with no parameters whose execution returns the journal result and never reads
 * the context. It is read from JSON without reading any field, and its written parameters are an
 * empty object.
 */
package net.evvavo.shels_quest_book.action.flow;

import com.google.gson.JsonObject;

import java.util.List;

import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;

public class OpenQuestsAction extends DialogueAction {

    public static final String TYPE = "shels_quest_book:open_quests";

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * Builds a fresh instance. fields() is called with no names because the action reads no field.
     */
    public static OpenQuestsAction fromJson(ActionConfig config) {
        config.fields();
        return new OpenQuestsAction();
    }

    @Override
    protected JsonObject writeParameters() {
        return new JsonObject();
    }

    @Override
    public boolean terminal() {
        return true;
    }

    @Override
    public ActionResult execute(ActionContext context) {
        return ActionResult.journal();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of();
    }
}
