/*
 * Ends the dialogue and hands the speaker entity's vanilla interaction to the player. execute
 * first checks that there is a player, a session and an interaction that EntityDialogueInteraction
 * allows. It then passes that interaction as a callback to DialogueManager.afterClose, together
 * with the session, and maps afterClose's answer to close or failed.
 */
package net.evvavo.shels_quest_book.action.flow;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueInteraction;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;

public class InteractEntityAction extends DialogueAction {

    public static final String TYPE = "shels_quest_book:interact_entity";

    @Override
    public String type() {
        return TYPE;
    }

    public static InteractEntityAction fromJson(ActionConfig config) {
        config.fields();
        return new InteractEntityAction();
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
        ServerPlayer player = context.player();
        Entity speaker = context.speaker();
        // All three checks come before afterClose is called. A missing player, a missing session
        // or a speaker the player cannot interact with gives failed, and this action never reaches
        // afterClose with that session.
        if (player == null
                || context.session() == null
                || !EntityDialogueInteraction.canInteract(player, speaker)) {
            return ActionResult.failed();
        }

        // The close result is returned only when afterClose reports true. Otherwise the action
        // fails.
        return DialogueManager.afterClose(
                player, context.session(), () -> EntityDialogueInteraction.vanilla(player, speaker))
                ? ActionResult.close() : ActionResult.failed();
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of();
    }
}
