/*
 * Opens a registered shop for the player. It picks one of three paths by whether a dialogue
 * session exists and whether the dialogue should come back afterwards. The shop id is checked on
 * construction, and both the id and the return flag are always written out, even when the flag
 * holds its default. Every path first needs a player and a shop that ShopRegistry knows.
 */
package net.evvavo.shels_quest_book.action.flow;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.ActionResult;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.shop.registry.ShopRegistry;
import net.evvavo.shels_quest_book.shop.runtime.ShopSessions;

public class OpenShopAction extends DialogueAction {

    public static final String TYPE = "shels_quest_book:open_shop";
    private String shop;
    private boolean returnToDialogue;

    /**
     * Defaults the return flag to true, the same default fromJson uses when return_to_dialogue is
     * absent.
     */
    public OpenShopAction(String shop) {
        this(shop, true);
    }

    public OpenShopAction(String shop, boolean returnToDialogue) {
        Condition.requireId(shop);
        this.shop = shop;
        this.returnToDialogue = returnToDialogue;
    }

    public String shop() {
        return shop;
    }

    public boolean returnToDialogue() {
        return returnToDialogue;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean terminal() {
        return true;
    }

    public static OpenShopAction fromJson(ActionConfig config) {
        // shop is read as required text. The boolean falls back to true when it is missing.
        config.fields("shop", "return_to_dialogue");
        return new OpenShopAction(
                config.text("shop"),
                config.bool("return_to_dialogue", true));
    }

    @Override
    protected JsonObject writeParameters() {
        JsonObject data = new JsonObject();
        data.addProperty("shop", shop);
        data.addProperty("return_to_dialogue", returnToDialogue);
        return data;
    }

    @Override
    public List<AuthoringParameter> editorParameters() {
        return List.of(
                AuthoringParameter.parameter("shop", "example:shop")
                        .requiredValue()
                        .label("shop.shels_quest_book.action.shop")
                        .suggestions("shels_quest_book:shop_targets"),
                AuthoringParameter.parameter("return_to_dialogue", true)
                        .label("shop.shels_quest_book.action.return")
                        .tooltip("shop.shels_quest_book.action.return_hint"));
    }

    @Override
    public ActionResult execute(ActionContext context) {
        ServerPlayer player = context.player();
        // An unknown shop id is caught here at run time, since the constructor never consults the
        // registry.
        if (player == null || ShopRegistry.get(shop) == null) {
            return ActionResult.failed();
        }

        // Without a session there is no dialogue to suspend or close, so the shop opens directly.
        // For example, called outside a dialogue with a known shop, a successful open gives stay
        // and a refused one gives failed.
        if (context.session() == null) {
            return ShopSessions.open(player, shop) ? ActionResult.stay() : ActionResult.failed();
        }
        // With a session and a return requested, the shop is opened against that session and the
        // dialogue is suspended instead of closed.
        if (returnToDialogue) {
            return ShopSessions.openFromDialogue(player, shop, context.session())
                    ? ActionResult.suspend() : ActionResult.failed();
        }

        // Otherwise, opening the shop is passed to afterClose as a callback and the dialogue
        // closes. If afterClose reports false, the action fails.
        return DialogueManager.afterClose(player, context.session(), () -> ShopSessions.open(player, shop))
                ? ActionResult.close() : ActionResult.failed();
    }
}
