/*
 * Asks the server to start or stop tracking a quest, optionally naming up to three objective ids.
 * Both the constructor and decode reject more than three ids, and handle calls QuestTracking.track
 * or QuestTracking.stop on the work queue after checking the sender.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.quest.tracking.QuestTracking;

public record C2STrackQuestPacket(String questId, boolean track, List<String> objectiveIds) {

    /**
     * Copies the list so that later changes to the caller's list do not reach the packet, then
     * rejects more than three entries. List.copyOf also throws on a null list or a null element.
     */
    public C2STrackQuestPacket {
        objectiveIds = List.copyOf(objectiveIds);
        if (objectiveIds.size() > 3) {
            throw new IllegalArgumentException("最多追踪三个可见目标");
        }
    }

    /**
     * Shorthand with an empty objective list.
     */
    public C2STrackQuestPacket(String questId, boolean track) {
        this(questId, track, List.of());
    }

    public static void encode(C2STrackQuestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.questId(), 256);
        buffer.writeBoolean(packet.track());
        // The count is written before the ids so that decode knows how many strings to read.
        buffer.m_130130_(packet.objectiveIds().size());
        for (String objectiveId : packet.objectiveIds()) {
            buffer.m_130072_(objectiveId, 256);
        }
    }

    public static C2STrackQuestPacket decode(FriendlyByteBuf buffer) {
        String questId = buffer.m_130136_(256);
        boolean track = buffer.readBoolean();
        int count = buffer.m_130242_();
        // The count is checked before any strings are read, so a negative or oversized count from
        // the wire throws at once. The constructor would also reject a count over three, but only
        // after every string had been read.
        if (count < 0 || count > 3) {
            throw new IllegalArgumentException("可见目标数量无效");
        }
        List<String> objectives = new ArrayList<>();
        for (int i = 0; i < count; i++) objectives.add(buffer.m_130136_(256));
        return new C2STrackQuestPacket(questId, track, objectives);
    }

    public static void handle(C2STrackQuestPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_213877_() || !player.m_6084_()) return;
            // Only track receives the objective ids; stop gets just the quest id.
            if (packet.track()) QuestTracking.track(player, packet.questId(), packet.objectiveIds());
            else QuestTracking.stop(player, packet.questId());
        });
        context.setPacketHandled(true);
    }
}
