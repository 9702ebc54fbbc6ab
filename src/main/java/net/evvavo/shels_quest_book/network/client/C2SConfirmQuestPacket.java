/*
 * A client-to-server request carrying one quest id, capped at 256 characters on both write and
 * read. The handler runs on the server thread and ignores a missing, removed or dead sender. It
 * then asks QuestManager to confirm the quest in MANUAL mode.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

/**
 * The journal's Confirm button: completes a MANUAL quest whose last stage is ready.
 */
public record C2SConfirmQuestPacket(String questId) {

    public static void encode(C2SConfirmQuestPacket packet, FriendlyByteBuf buffer) {
        // decode uses the same 256 cap, so both sides agree on the limit.
        buffer.m_130072_(packet.questId(), 256);
    }

    public static C2SConfirmQuestPacket decode(FriendlyByteBuf buffer) {
        return new C2SConfirmQuestPacket(buffer.m_130136_(256));
    }

    public static void handle(C2SConfirmQuestPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Drops the request when there is no sender or the player fails either state check.
            if (player == null || player.m_213877_() || !player.m_6084_()) return;
            // The journal waits for the next progress sync, so a refused confirm still sends one.
            if (!QuestManager.confirm(player, packet.questId(), QuestDefinition.CompletionMode.MANUAL)) {
                QuestManager.sync(player, false);
            }
        });
        // Marked handled at once; the queued work runs later on the main thread.
        context.setPacketHandled(true);
    }
}
