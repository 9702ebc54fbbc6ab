/*
 * Buffers quest toast notices per player and quest during a server tick, then sends each one at
 * the end of the tick. enqueue merges repeated notices for the same player and quest through
 * QuestNoticePolicy.prefer, so the higher-ranked heading survives. flush drains the shared map
 * once per tick. logout, stop and clear drop entries so stale players are not messaged.
 */
package net.evvavo.shels_quest_book.quest.notification;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CQuestNoticePacket;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class QuestNotices {
    private record Key(UUID player, String quest) {
    }

    private record Pending(ServerPlayer player, QuestDefinition quest, String heading) {
    }

    /**
     * Keyed by player UUID and quest id, so each player gets at most one notice per quest per
     * tick. Insertion order is kept, and replacing a value leaves its key in place.
     */
    private static final Map<Key, Pending> PENDING = new LinkedHashMap<>();

    private QuestNotices() {
    }

    public static void clear(ServerPlayer player) {
        PENDING.keySet().removeIf(key -> key.player().equals(player.m_20148_()));
    }

    public static void enqueue(ServerPlayer player, QuestDefinition quest, String heading) {
        // An empty heading is how QuestNoticePolicy.update signals that no notice is wanted.
        if (heading.isEmpty()) {
            return;
        }
        Key key = new Key(player.m_20148_(), quest.id());
        Pending current = PENDING.get(key);
        // With no pending entry the previous heading is "", which ranks 0, so the new heading
        // always wins.
        String selected = QuestNoticePolicy.prefer(current == null ? "" : current.heading(), heading);
        PENDING.put(key, new Pending(player, quest, selected));
    }

    @SubscribeEvent
    public static void flush(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Copying and then clearing before sending means notices enqueued while packets go out
        // wait for the next tick instead of changing the map mid-loop.
        List<Pending> notices = List.copyOf(PENDING.values());
        PENDING.clear();
        for (Pending pending : notices) {
            if (pending.player().m_213877_()) {
                continue;
            }
            // The completed flag is true only for toast_completed. The heading becomes a key such
            // as quest.shels_quest_book.toast_ready.
            QuestNetworkHandler.sendToClientPlayer(pending.player(), new S2CQuestNoticePacket(
                    pending.quest().id(), pending.quest().text("title"),
                    Component.m_237115_("quest.shels_quest_book." + pending.heading()),
                    pending.heading().equals("toast_completed"), QuestApi.notificationIcon(pending.quest())));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.keySet().removeIf(key -> key.player().equals(event.getEntity().m_20148_()));
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        PENDING.clear();
    }
}
