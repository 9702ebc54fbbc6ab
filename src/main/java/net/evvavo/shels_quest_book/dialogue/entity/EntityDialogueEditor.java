/*
 * Serves the server side of a session in which a player views and changes the dialogue rules bound
 * to an entity. open stores a Session under the player's UUID, holding a random token, a snapshot
 * of the entity's configuration and an expiry, and sends that state through respond. request then
 * handles client actions that carry the token: close, inspect, save or refresh. A save first
 * compares the snapshot with the current configuration, so changes made in the meantime are
 * reported as a conflict instead of being overwritten. SESSIONS is one HashMap shared by these
 * static handlers and by the tick, logout and stop events that remove entries.
 */
package net.evvavo.shels_quest_book.dialogue.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.api.DialogueApi;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.condition.ConditionTypes;
import net.evvavo.shels_quest_book.content.entity.DialogueNpc;
import net.evvavo.shels_quest_book.content.item.ModItems;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CEntityDialogueEditorPacket;

@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class EntityDialogueEditor {
    /**
     * REFRESH has no branch of its own; it falls through to rebuilding the session with empty
     * feedback.
     */
    public enum Action { SAVE, REFRESH, CLOSE, INSPECT_QUEST, INSPECT_DIALOGUE, INSPECT_FLAGS }
    /**
     * original is the configuration string as it was when the snapshot was taken. token ties the
     * client's requests to this session.
     */
    private record Session(UUID token, Entity entity, String original, long expires) {}
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private EntityDialogueEditor() {}

    private static Component text(String key) { return Component.m_237115_("dialogue.shels_quest_book.wand." + key); }

    /**
     * A repeated open on the same entity is ignored while the existing expiry exceeds now +
     * 11_995, which is within 5 of its creation. For example, a session made at 100 expires at
     * 12100; an open at 103 is ignored (12100 > 12098), while an open at 105 creates a new token.
     */
    public static void open(ServerPlayer player, Entity entity) {
        if (!player.m_20310_(2)) { player.m_5661_(text("denied"), true); return; }
        if (!EntityDialogueInteraction.canInteract(player, entity)) return;
        Session existing = SESSIONS.get(player.m_20148_());
        long now = player.m_284548_().m_46467_();
        // The entity is compared by reference, not by UUID.
        if (existing != null && existing.entity() == entity && existing.expires() > now + 11_995) return;
        Session session = new Session(UUID.randomUUID(), entity, EntityDialogueInteraction.configuration(entity),
                now + 12_000);
        SESSIONS.put(player.m_20148_(), session);
        respond(player, session, 0, true, "");
    }

    /**
     * A request whose token does not match is dropped silently. CLOSE is handled before any other
     * check, so a valid token can always end the session.
     */
    public static void request(ServerPlayer player, UUID token, int request, Action action, String json) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || !session.token().equals(token)) return;
        if (action == Action.CLOSE) { SESSIONS.remove(player.m_20148_()); return; }
        if (closeIfUnavailable(player, session, request)) return;
        // Every request is checked again: the check with 2, canInteract, expiry, and either a
        // DialogueNpc target or DIALOGUE_WAND in one of the two stacks read from m_21205_ and
        // m_21206_.
        if (!player.m_20310_(2) || !EntityDialogueInteraction.canInteract(player, session.entity())
                || player.m_284548_().m_46467_() > session.expires() || !(session.entity() instanceof DialogueNpc
                || player.m_21205_().m_150930_(ModItems.DIALOGUE_WAND.get())
                || player.m_21206_().m_150930_(ModItems.DIALOGUE_WAND.get()))) {
            SESSIONS.remove(player.m_20148_());
            respond(player, session, request, false, "expired"); return;
        }
        // Inspection neither replaces the session nor extends its expiry. Failures and oversized
        // results become fixed error JSON.
        if (action == Action.INSPECT_QUEST || action == Action.INSPECT_DIALOGUE || action == Action.INSPECT_FLAGS) {
            String data;
            try {
                data = EntityDialogueInspection.inspect(player, action, json, session.original()).toString();
                if (data.length() > EntityDialogueInspection.MAX_JSON) data = "{\"error\":\"inspection_large\"}";
            } catch (RuntimeException error) { data = "{\"error\":\"inspection_missing\"}"; }
            QuestNetworkHandler.sendToClientPlayer(player, new S2CEntityDialogueEditorPacket(
                    session.token(), request, session.entity().m_20148_(), session.entity().m_5446_(), data,
                    List.of(), List.of(), List.of(), "inspection", false));
            return;
        }
        String feedback = "";
        if (action == Action.SAVE) {
            // After a conflict the old session is kept, so further saves keep conflicting until a
            // REFRESH loads a new snapshot.
            if (!session.original().equals(EntityDialogueInteraction.configuration(session.entity()))) {
                feedback = "conflict";
            } else try {
                EntityDialogueBindings bindings = EntityDialogueBindings.parse(json);
                for (EntityDialogueBindings.Rule rule : bindings.rules()) {
                    // Only enabled rules must name a known dialogue id, so disabled rules may
                    // point at ids that do not exist.
                    if (rule.enabled() && !DialogueApi.ids().contains(rule.dialogue())) {
                        throw new IllegalArgumentException("Unknown dialogue: " + rule.dialogue());
                    }
                }
                EntityDialogueInteraction.save(session.entity(), bindings);
                feedback = "saved";
            } catch (RuntimeException error) {
                String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                respond(player, session, request, false, "invalid:" + message.substring(0, Math.min(384, message.length())));
                return;
            }
        }
        // The fresh session keeps the same token, reads the configuration again so that it matches
        // what was just saved, and extends the expiry by 12_000.
        Session fresh = new Session(token, session.entity(), EntityDialogueInteraction.configuration(session.entity()),
                player.m_284548_().m_46467_() + 12_000);
        if (!feedback.equals("conflict")) SESSIONS.put(player.m_20148_(), fresh);
        respond(player, feedback.equals("conflict") ? session : fresh, request, false, feedback);
    }

    /**
     * A snapshot longer than MAX_JSON is sent as "null", and each id list is capped at 4096
     * entries.
     */
    private static void respond(ServerPlayer player, Session session, int request, boolean open, String feedback) {
        QuestNetworkHandler.sendToClientPlayer(player, new S2CEntityDialogueEditorPacket(session.token(), request,
                session.entity().m_20148_(), session.entity().m_5446_(),
                session.original().length() <= EntityDialogueBindings.MAX_JSON ? session.original() : "null",
                DialogueApi.ids().stream().limit(4096L).toList(),
                QuestApi.quests().stream().map(quest -> quest.id()).limit(4096L).toList(),
                ConditionTypes.ids().stream().limit(4096L).toList(), feedback, open,
                DialogueRegistry.displayNames()));
    }

    /**
     * Gives closed_target when the entity check on m_6084_ or m_213877_ fails. Gives
     * closed_distance when m_9236_ differs or m_20280_ exceeds 64.0. In either case it removes the
     * session, notifies the client, and returns true.
     */
    private static boolean closeIfUnavailable(ServerPlayer player, Session session, int request) {
        Entity entity = session.entity();
        String reason = !entity.m_6084_() || entity.m_213877_() ? "closed_target"
                : (entity.m_9236_() != player.m_9236_() || player.m_20280_(entity) > 64.0D) ? "closed_distance" : "";
        if (reason.isEmpty()) return false;
        SESSIONS.remove(player.m_20148_());
        QuestNetworkHandler.sendToClientPlayer(player, new S2CEntityDialogueEditorPacket(session.token(), request,
                entity.m_20148_(), entity.m_5446_(), "[]", List.of(), List.of(), List.of(), reason, false));
        return true;
    }

    /**
     * Runs on server players at the END phase whenever f_19797_ is a multiple of 5, using request
     * number 0.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 5 == 0) {
            Session session = SESSIONS.get(player.m_20148_());
            if (session != null) closeIfUnavailable(player, session, 0);
        }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SESSIONS.clear(); }
}
