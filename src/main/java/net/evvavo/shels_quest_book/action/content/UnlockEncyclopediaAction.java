/*
 * Unlocks one encyclopedia entry for the player. The id is parsed into a ResourceLocation when the
 * action is built, written to the single "entry" field in its string form, and passed to
 * EncyclopediaManager.unlock on execute.
 */
package net.evvavo.shels_quest_book.action.content;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.encyclopedia.runtime.EncyclopediaManager;

public class UnlockEncyclopediaAction extends DialogueAction {
    public static final String TYPE = "shels_quest_book:unlock_encyclopedia";
    private final ResourceLocation entry;

    public UnlockEncyclopediaAction(String entry) {
        // Parsing here makes a malformed id fail when the action is built from JSON, not when it
        // runs.
        this.entry = ResourceLocation.parse(entry);
    }

    @Override
    public String type() {
        return TYPE;
    }

    public static UnlockEncyclopediaAction fromJson(ActionConfig config) {
        config.fields("entry");
        return new UnlockEncyclopediaAction(config.text("entry"));
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        data.addProperty("entry", entry.toString());
        return data;
    }

    @Override
    public ActionResult execute(ActionContext context) {
        // With no player there is no one to unlock for, so the action returns failed() instead of
        // throwing.
        if (context.player() == null) return ActionResult.failed();
        EncyclopediaManager.unlock(context.player(), entry);
        return ActionResult.stay();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        // The editor field defaults to example:entry, is required, and takes its suggestions from
        // the shels_quest_book:encyclopedia_targets source.
        return List.of(AuthoringParameter.parameter("entry", "example:entry").requiredValue()
                .label("encyclopedia.shels_quest_book.entry_id")
                .suggestions("shels_quest_book:encyclopedia_targets"));
    }
}
