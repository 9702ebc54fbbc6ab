/*
 * Relays an entity dialogue editor request to the server. It carries a view id, a request number,
 * an EntityDialogueEditor.Action constant and a config string, and handle passes them to
 * EntityDialogueEditor.request on the work queue.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueEditor;

public record C2SEntityDialogueEditorPacket(UUID view, int request, EntityDialogueEditor.Action action, String config) {
    /**
     * config is written here and read in decode with the same 24000 argument, so both must change
     * together. The field order is UUID, int, action, string.
     */
    public static void encode(C2SEntityDialogueEditorPacket packet, FriendlyByteBuf buffer) { buffer.m_130077_(packet.view); buffer.m_130130_(packet.request); buffer.m_130068_(packet.action); buffer.m_130072_(packet.config, 24000); }
    public static C2SEntityDialogueEditorPacket decode(FriendlyByteBuf buffer) { return new C2SEntityDialogueEditorPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130066_(EntityDialogueEditor.Action.class), buffer.m_130136_(24000)); }
    /**
     * Requests without a sender are dropped but still marked handled.
     */
    public static void handle(C2SEntityDialogueEditorPacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context c = supplier.get(); c.enqueueWork(() -> { if (c.getSender() != null) EntityDialogueEditor.request(c.getSender(), packet.view, packet.request, packet.action, packet.config); }); c.setPacketHandled(true); }
}
