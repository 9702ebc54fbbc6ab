package net.evvavo.shels_quest_book.api;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.evvavo.shels_quest_book.action.ActionConfig;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.ConditionConfig;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.model.DialogueTemplate;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.dialogue.text.DialogueParameters;
import net.evvavo.shels_quest_book.dialogue.text.DialogueTextContext;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CHudDialoguePacket;

/** Open and control dialogues. */
public class DialogueApi {
    /**
     * Static access only; no instances.
     */
    private DialogueApi() {}

    /** Registers a static dialogue tree. */
    public static void register(String id, DialogueTemplate template) {
        DialogueRegistry.register(id, template);
    }

    /** Registers a dynamic dialogue tree. */
    public static void register(String id, Function<ServerPlayer, Dialogue> provider) {
        DialogueRegistry.register(id, provider);
    }

    /** Registers a dynamic dialogue tree with a display name. */
    public static void register(String id, String name, Function<ServerPlayer, Dialogue> provider) {
        DialogueRegistry.register(id, name, provider);
    }

    /** Registers a dialogue action JSON type, definition, and runtime factory. */
    public static void registerActionType(String type, DialogueAction definition,
                                          Function<ActionConfig, DialogueAction> decoder) {
        DialogueActionTypes.register(type, definition, decoder);
    }

    /** Registers a JSON condition type, template, and decoder. */
    public static void registerConditionType(String type, Condition definition,
                                              Function<ConditionConfig, Condition> decoder) {
        ConditionTypes.register(type, definition, decoder);
    }

    /** Registers a dialogue text parameter. */
    public static void registerParameter(String name,
                                         Function<DialogueTextContext, Component> value) {
        DialogueParameters.register(name, value);
    }

    /** Returns registered dialogue ids. */
    public static List<String> ids() {
        return DialogueRegistry.ids();
    }

    /** Opens a registered dialogue for a player. */
    public static boolean open(ServerPlayer player, String id) {
        // A null speaker means the dialogue opens with no speaker entity.
        return open(player, id, null);
    }

    /** Opens a registered dialogue with a speaker. */
    public static boolean open(ServerPlayer player, String id, Entity speaker) {
        // An unknown id returns false before anything is opened.
        if (DialogueRegistry.get(id) == null) return false;
        // The provider looks the id up again each time it is applied. It therefore follows
        // whatever is registered under the id at that moment, and yields null if the id has since
        // been removed.
        return DialogueManager.open(player, current -> {
            var entry = DialogueRegistry.get(id);
            return entry == null ? null : entry.provider().apply(current);
        }, speaker, id);
    }

    /** Opens a static template. */
    public static void open(ServerPlayer player, DialogueTemplate template) {
        open(player, template, null);
    }

    /** Opens a static template with a speaker. */
    public static void open(ServerPlayer player, DialogueTemplate template, Entity speaker) {
        // Opened without an id, unlike the registered-id overloads.
        DialogueManager.open(player, DialogueRegistry.provider(template), speaker);
    }

    /** Opens a prebuilt dialogue snapshot. */
    public static void open(ServerPlayer player, Dialogue dialogue) {
        // The same snapshot is returned for every call, whichever player is passed in.
        open(player, ignored -> dialogue);
    }

    /** Opens a dynamic dialogue. */
    public static void open(ServerPlayer player, Function<ServerPlayer, Dialogue> provider) {
        DialogueManager.open(player, provider);
    }

    /** Opens a dynamic dialogue with a speaker. */
    public static void open(ServerPlayer player,
                            Function<ServerPlayer, Dialogue> provider,
                            Entity speaker) {
        DialogueManager.open(player, provider, speaker);
    }

    /** Closes a player's dialogue screen. */
    public static void close(ServerPlayer player) {
        DialogueManager.close(player);
    }

    /** Returns whether a player has read a node's unscoped reading progress. */
    public static boolean hasRead(ServerPlayer player, String dialogue, String node) {
        // The empty message string stands for the node's unscoped reading progress.
        return hasRead(player, dialogue, node, "");
    }

    /** Returns whether a player has read one dialogue message. */
    public static boolean hasRead(ServerPlayer player, String dialogue, String node, String message) {
        return QuestApi.progress(player).reading().hasRead(dialogue, node, message);
    }

    /** Refreshes a player's current dialogue screen. */
    public static void refresh(ServerPlayer player) {
        DialogueManager.refresh(player);
    }

    /** Sends one HUD dialogue message. */
    public static void sendHud(ServerPlayer player, Component speaker, Component text) {
        // Sends one packet without the queue flag. sendHudQueued is the variant that queues.
        QuestNetworkHandler.sendToClientPlayer(player, new S2CHudDialoguePacket(speaker, text));
    }

    /** Queues HUD dialogue messages. */
    public static void sendHudQueued(ServerPlayer player, Component speaker, Component... messages) {
        // Sends one queued packet per message, in argument order. An empty argument list sends
        // nothing.
        for (Component message : messages) {
            QuestNetworkHandler.sendToClientPlayer(player, new S2CHudDialoguePacket(speaker, message, true));
        }
    }
}
