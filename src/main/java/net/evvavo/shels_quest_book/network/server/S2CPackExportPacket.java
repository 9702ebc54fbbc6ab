/*
 * Streams an exported ZIP from server to client in chunks of at most CHUNK_BYTES. Each chunk
 * carries the file name, the total length, its own offset and the digest of the whole file. The
 * compact constructor checks every chunk, so a malformed one fails both when it is built for
 * sending and when it is decoded. handle passes valid chunks to DialogueAuthorScreen on the client
 * thread.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.dialogue.editor.DialogueAuthorScreen;

/** 服务端 ZIP 到客户端分块下载：每块带偏移、总长和最终 SHA-256。 */
public record S2CPackExportPacket(UUID token, int request, String filename, int total, int offset, String sha256, byte[] bytes) {
    /** 单个分块的最大字节数。 */
    public static final int CHUNK_BYTES = 32 * 1024;

    public S2CPackExportPacket {
        if (!(filename.matches("[a-zA-Z0-9_-]{1,64}\\.zip") && total > 0 && total <= 67108864L && offset >= 0
                && bytes.length > 0 && bytes.length <= CHUNK_BYTES && (long) offset + bytes.length <= total && sha256.matches("[0-9a-f]{64}"))) {
            throw new IllegalArgumentException("整包导出分块无效");
        }
    }

    public static void encode(S2CPackExportPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.token); buffer.m_130130_(packet.request); buffer.m_130072_(packet.filename, 68);
        buffer.m_130130_(packet.total); buffer.m_130130_(packet.offset); buffer.m_130072_(packet.sha256, 64); buffer.m_130087_(packet.bytes);
    }
    public static S2CPackExportPacket decode(FriendlyByteBuf buffer) {
        return new S2CPackExportPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130136_(68), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130136_(64), buffer.m_130101_(CHUNK_BYTES));
    }
    public static void handle(S2CPackExportPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DialogueAuthorScreen.receiveExport(packet)));
        context.setPacketHandled(true);
    }
}
