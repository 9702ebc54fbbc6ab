/*
 * Keeps one server-side editing session per player for one DialogueNpc's settings. open checks
 * m_20310_(2) and canInteract, then stores a Session with a random token, a snapshot of the
 * settings JSON and an expiry 12000 ticks ahead, and sends it to the client. request acts only on
 * calls that carry the session's token, and most actions renew the expiry. unavailable is the
 * shared validity test used by request and by tick, and any failing reason closes the session with
 * a feedback key. Sessions are also dropped on CLOSE, REMOVE, logout and server stop.
 */
package net.evvavo.shels_quest_book.dialogue.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.content.entity.DialogueNpc;
import net.evvavo.shels_quest_book.content.entity.NpcSettings;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CNpcEditorPacket;

/** 权限和目标生命周期由服务器独占；客户端只能编辑自己收到的副本。 */
@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class NpcEditor {
    public enum Action { SAVE, REFRESH, DIALOGUES, CLOSE, RETURN_HOME, REMOVE }

    /**
     * original is the settings JSON the client was given. SAVE compares against it to detect
     * changes made since then.
     */
    private record Session(UUID token, DialogueNpc target, String original, long expires) {}
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private NpcEditor() {}

    public static void open(ServerPlayer player, DialogueNpc target) {
        if (!player.m_20310_(2)) {
            player.m_5661_(Component.m_237115_("dialogue.shels_quest_book.wand.denied"), true);
            return;
        }
        if (!EntityDialogueInteraction.canInteract(player, target)) return;
        long tick = player.m_284548_().m_46467_();
        Session old = SESSIONS.get(player.m_20148_());
        // A session for the same target (compared by identity) whose expiry is more than 11995
        // ticks away was opened or renewed within the last 5 ticks and is kept. If it opened at
        // 1000 with expiry 13000, a click at 1004 returns, and a click at 1005 creates a new
        // token.
        if (old != null && old.target() == target && old.expires() > tick + 11995) return;
        Session session = new Session(UUID.randomUUID(), target, target.settings().json().toString(), tick + 12000);
        SESSIONS.put(player.m_20148_(), session);
        send(player, session, 0, "", true);
    }

    public static void request(ServerPlayer player, UUID token, int request, Action action, String config) {
        Session session = SESSIONS.get(player.m_20148_());
        // A missing session or a different token is ignored silently, so a screen from an older
        // session cannot act.
        if (session == null || !session.token().equals(token)) return;
        // CLOSE is handled before the availability checks, so it succeeds even when the target is
        // gone.
        if (action == Action.CLOSE) { SESSIONS.remove(player.m_20148_()); return; }
        String closed = unavailable(player, session);
        if (!closed.isEmpty()) {
            SESSIONS.remove(player.m_20148_());
            send(player, session, request, closed, false);
            return;
        }
        if (action == Action.REMOVE) {
            SESSIONS.remove(player.m_20148_());
            // The NPC is removed first, then DialogueManager is told the speaker is unavailable.
            session.target().m_146870_();
            DialogueManager.speakerUnavailable(session.target());
            send(player, session, request, "closed_removed", false);
            return;
        }
        if (action == Action.RETURN_HOME) {
            // The speaker is marked unavailable before the move, and speakerRelocated is reported
            // only when returnHome succeeded.
            DialogueManager.speakerUnavailable(session.target());
            boolean returned = session.target().returnHome();
            if (returned) DialogueManager.speakerRelocated(session.target());
            // This re-checks after the move. If the move left the target out of range, the session
            // closes with closed_returned rather than the generic reason.
            String reason = unavailable(player, session);
            if (!reason.isEmpty()) {
                SESSIONS.remove(player.m_20148_());
                send(player, session, request, returned ? "closed_returned" : reason, false);
                return;
            }
            // The expiry is renewed but the original snapshot is kept. send uses the old session
            // object, whose token and snapshot are unchanged.
            SESSIONS.put(player.m_20148_(), new Session(token, session.target(), session.original(), player.m_284548_().m_46467_() + 12000));
            send(player, session, request, returned ? "npc_returned" : "npc_home_missing", false);
            return;
        }
        if (action == Action.DIALOGUES) {
            // The expiry is extended before handing off to EntityDialogueEditor, and no NPC editor
            // packet is sent.
            SESSIONS.put(player.m_20148_(), new Session(token, session.target(), session.original(), player.m_284548_().m_46467_() + 12000));
            EntityDialogueEditor.open(player, session.target());
            return;
        }
        String feedback = "";
        if (action == Action.SAVE) {
            // If the current settings differ from the snapshot, the save is refused with conflict
            // and the session is not renewed.
            if (!session.original().equals(session.target().settings().json().toString())) { send(player, session, request, "conflict", false); return; }
            try {
                NpcSettings settings = NpcSettings.parse(config);
                session.target().apply(settings);
                feedback = "saved";
            } catch (RuntimeException invalid) {
                // Unparsable settings report invalid_npc and leave both the snapshot and the
                // expiry unchanged.
                send(player, session, request, "invalid_npc", false);
                return;
            }
        }
        // SAVE and REFRESH both end here. The snapshot is retaken from current settings, so the
        // next SAVE compares against what was just saved, and REFRESH sends the current settings
        // with empty feedback.
        Session next = new Session(token, session.target(), session.target().settings().json().toString(), player.m_284548_().m_46467_() + 12000);
        SESSIONS.put(player.m_20148_(), next);
        send(player, next, request, feedback, false);
    }

    private static String unavailable(ServerPlayer player, Session session) {
        // Checks run in this order, and the first failure decides the reason key reported to the
        // client.
        if (!session.target().m_6084_() || session.target().m_213877_()) return "closed_target";
        if (session.target().m_9236_() != player.m_9236_() || player.m_20280_(session.target()) > 64.0D) return "closed_distance";
        // The session has expired once the current game time passes expires.
        if (!player.m_20310_(2) || !player.m_6084_() || player.m_5833_() || player.m_284548_().m_46467_() > session.expires()) return "closed_session";
        return "";
    }

    private static void send(ServerPlayer player, Session session, int request, String feedback, boolean open) {
        QuestNetworkHandler.sendToClientPlayer(player, new S2CNpcEditorPacket(session.token(), request, session.target().m_20148_(), session.original(), feedback, open));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, only for a ServerPlayer, and only when f_19797_ is a
        // multiple of 5.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 5 != 0) return;
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null) return;
        String reason = unavailable(player, session);
        // A closure found by polling is sent with request 0 because no client request triggered
        // it.
        if (!reason.isEmpty()) { SESSIONS.remove(player.m_20148_()); send(player, session, 0, reason, false); }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { SESSIONS.clear(); }
}
