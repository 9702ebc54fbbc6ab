/*
 * A client-to-server message with the HUD's selected quest id, capped at 256 characters both ways.
 * The server thread ignores it for a missing, removed or dead sender and otherwise stores the id
 * through QuestTracking.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.quest.tracking.QuestTracking;

/**
 * The quest selected in the HUD; an empty id clears the selection.
 */
public record C2SQuestSelectionPacket(String questId) {

    public static void encode(C2SQuestSelectionPacket packet, FriendlyByteBuf buffer) {
        // decode applies the same 256 cap.
        buffer.m_130072_(packet.questId(), 256);
    }

    public static C2SQuestSelectionPacket decode(FriendlyByteBuf buffer) {
        return new C2SQuestSelectionPacket(buffer.m_130136_(256));
    }

    public static void handle(C2SQuestSelectionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_213877_() || !player.m_6084_()) return;
            // The id is passed on unchecked; an empty string reaches rememberSelection as is.
            QuestTracking.rememberSelection(player, packet.questId());
        });
        context.setPacketHandled(true);
    }
}
