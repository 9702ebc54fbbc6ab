/*
 * A client-to-server notice naming one encyclopedia entry. On the server thread it is ignored for
 * a missing, removed or dead sender, and otherwise passed to EncyclopediaManager.markViewed.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.encyclopedia.runtime.EncyclopediaManager;

/**
 * Sent when an unread encyclopedia entry is viewed, so the server marks it read.
 */
public record C2SEncyclopediaReadPacket(ResourceLocation entry) {

    public static void encode(C2SEncyclopediaReadPacket packet, FriendlyByteBuf buffer) {
        // Written as a resource location, so decode reads it back in the same form.
        buffer.m_130085_(packet.entry());
    }

    public static C2SEncyclopediaReadPacket decode(FriendlyByteBuf buffer) {
        return new C2SEncyclopediaReadPacket(buffer.m_130281_());
    }

    public static void handle(C2SEncyclopediaReadPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Requests from a missing, removed or dead sender change nothing.
            if (player == null || player.m_213877_() || !player.m_6084_()) return;
            // What happens for an unknown or already read entry is left to markViewed.
            EncyclopediaManager.markViewed(player, packet.entry());
        });
        context.setPacketHandled(true);
    }
}
