/*
 * Has the same shape as the entity dialogue editor packet but targets NpcEditor. The view, request
 * number, NpcEditor.Action and config string travel to NpcEditor.request on the work queue.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.dialogue.entity.NpcEditor;

public record C2SNpcEditorPacket(UUID view, int request, NpcEditor.Action action, String config) {
    /**
     * The 4096 argument here and in decode must stay equal. The order UUID, int, action, string is
     * the layout that decode expects.
     */
    public static void encode(C2SNpcEditorPacket packet, FriendlyByteBuf buffer) { buffer.m_130077_(packet.view); buffer.m_130130_(packet.request); buffer.m_130068_(packet.action); buffer.m_130072_(packet.config, 4096); }
    public static C2SNpcEditorPacket decode(FriendlyByteBuf buffer) { return new C2SNpcEditorPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130066_(NpcEditor.Action.class), buffer.m_130136_(4096)); }
    public static void handle(C2SNpcEditorPacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context c = supplier.get(); c.enqueueWork(() -> { if (c.getSender() != null) NpcEditor.request(c.getSender(), packet.view, packet.request, packet.action, packet.config); }); c.setPacketHandled(true); }
}
