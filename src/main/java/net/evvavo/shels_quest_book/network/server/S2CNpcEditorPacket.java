/*
 * Carries the server's reply to the NPC editor back to the client: decode rebuilds the record from
 * the buffer in exactly the order encode writes it, and handle passes the result to
 * NpcConfigScreen on the client thread.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.dialogue.editor.NpcConfigScreen;

/** NPC 编辑器回包：配置文本、反馈和是否打开界面。 */
public record S2CNpcEditorPacket(UUID view, int request, UUID entity, String config, String feedback, boolean open) {
    public static void encode(S2CNpcEditorPacket packet, FriendlyByteBuf buffer) {
        // Field order must match decode: view, request and entity, then the two capped strings and
        // the open flag. The caps 4096 and 64 must be the same on both sides.
        buffer.m_130077_(packet.view); buffer.m_130130_(packet.request); buffer.m_130077_(packet.entity);
        buffer.m_130072_(packet.config, 4096); buffer.m_130072_(packet.feedback, 64); buffer.writeBoolean(packet.open);
    }
    public static S2CNpcEditorPacket decode(FriendlyByteBuf buffer) {
        return new S2CNpcEditorPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130259_(), buffer.m_130136_(4096), buffer.m_130136_(64), buffer.readBoolean());
    }
    public static void handle(S2CNpcEditorPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NpcConfigScreen.receive(packet))); context.setPacketHandled(true);
    }
}
