/*
 * Sends a chosen dialogue option to the server, tagged with a session id and a revision so that
 * DialogueManager.choose can match it to a session. handle runs the choice on the work queue after
 * checking the sender.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;

public record C2SDialogueChoicePacket(UUID sessionId, int revision, int choice) {
    public static void encode(C2SDialogueChoicePacket packet, FriendlyByteBuf buffer) { buffer.m_130077_(packet.sessionId()); buffer.m_130130_(packet.revision()); buffer.m_130130_(packet.choice()); }
    public static C2SDialogueChoicePacket decode(FriendlyByteBuf buffer) { return new C2SDialogueChoicePacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_()); }
    public static void handle(C2SDialogueChoicePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // A choice of -1 is passed on even when the m_6084_ check fails, while any other choice
        // from such a player is dropped. A null sender drops the packet in every case.
        context.enqueueWork(() -> { ServerPlayer player = context.getSender(); if (player != null && (player.m_6084_() || packet.choice() == -1)) DialogueManager.choose(player, packet.sessionId(), packet.revision(), packet.choice()); });
        context.setPacketHandled(true);
    }
}
