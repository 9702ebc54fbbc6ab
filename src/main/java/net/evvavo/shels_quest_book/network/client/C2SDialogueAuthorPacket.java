/*
 * Carries a dialogue authoring request from client to server. encode and decode move the token,
 * request number, action and body in one fixed order, and handle queues DialogueAuthoring.request
 * on the work queue.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueAuthoring;

public record C2SDialogueAuthorPacket(UUID token, int request, String action, String body) {
    /**
     * decode reads the same four fields in this order with the same 32 and 200000 arguments, so
     * changing either side alone breaks the other.
     */
    public static void encode(C2SDialogueAuthorPacket packet, FriendlyByteBuf buffer) { buffer.m_130077_(packet.token); buffer.m_130130_(packet.request); buffer.m_130072_(packet.action, 32); buffer.m_130072_(packet.body, 200000); }
    public static C2SDialogueAuthorPacket decode(FriendlyByteBuf buffer) { return new C2SDialogueAuthorPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130136_(32), buffer.m_130136_(200000)); }
    /**
     * A packet without a sender is dropped but still marked handled.
     */
    public static void handle(C2SDialogueAuthorPacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> { if (context.getSender() != null) DialogueAuthoring.request(context.getSender(), packet); }); context.setPacketHandled(true); }
}
