/*
 * Carries a shop request made of a session id, a sequence number, one of three operations, a
 * product string, a quantity and a discount. handle passes the whole packet to
 * ShopSessions.request on the work queue when the sender exists and m_213877_ returns false.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.shop.runtime.ShopSessions;

public record C2SShopPacket(UUID session, int sequence, C2SShopPacket.Operation operation, String product, int quantity, int discount) {
    /**
     * Shorter form that sets the discount to 0.
     */
    public C2SShopPacket(UUID session, int sequence, Operation operation, String product, int quantity) { this(session, sequence, operation, product, quantity, 0); }
    public enum Operation { BUY, RETURN, DISMISS }
    /**
     * Quantity and then discount follow the product, and decode rebuilds the record through the
     * six-argument constructor in that same order.
     */
    public static void encode(C2SShopPacket packet, FriendlyByteBuf buffer) { buffer.m_130077_(packet.session); buffer.m_130130_(packet.sequence); buffer.m_130068_(packet.operation); buffer.m_130072_(packet.product, 128); buffer.m_130130_(packet.quantity); buffer.m_130130_(packet.discount); }
    public static C2SShopPacket decode(FriendlyByteBuf buffer) { return new C2SShopPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130066_(Operation.class), buffer.m_130136_(128), buffer.m_130242_(), buffer.m_130242_()); }
    public static void handle(C2SShopPacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> { ServerPlayer player = context.getSender(); if (player != null && !player.m_213877_()) ShopSessions.request(player, packet); }); context.setPacketHandled(true); }
}
