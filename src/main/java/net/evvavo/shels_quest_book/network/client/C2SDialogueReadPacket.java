/*
 * Tells the server that a page and message of a dialogue session were read. handle forwards
 * session, page and message unchanged to DialogueManager.read on the work queue when the packet
 * has a sender.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;

public record C2SDialogueReadPacket(UUID session, int page, int message) {
    /**
     * The wire order is the UUID, then page, then message, and decode must read them back in
     * exactly this order.
     */
    public static void encode(C2SDialogueReadPacket packet, FriendlyByteBuf buffer) { buffer.m_130077_(packet.session); buffer.m_130130_(packet.page); buffer.m_130130_(packet.message); }
    public static C2SDialogueReadPacket decode(FriendlyByteBuf buffer) { return new C2SDialogueReadPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_()); }
    public static void handle(C2SDialogueReadPacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context c = supplier.get(); c.enqueueWork(() -> { if (c.getSender() != null) DialogueManager.read(c.getSender(), packet.session, packet.page, packet.message); }); c.setPacketHandled(true); }
}
