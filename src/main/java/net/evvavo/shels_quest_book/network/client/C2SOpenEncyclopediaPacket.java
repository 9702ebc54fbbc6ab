/*
 * Asks the server to open the encyclopedia. The packet has no fields, and handle throttles repeats
 * per player with a game-time stamp kept in the player's persistent data before calling
 * EncyclopediaManager.open with an empty string.
 */
package net.evvavo.shels_quest_book.network.client;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.encyclopedia.runtime.EncyclopediaManager;

public record C2SOpenEncyclopediaPacket() {
    /**
     * Persistent-data key that holds the time of the last accepted request.
     */
    private static final String LAST_OPEN = "shels_quest_book:last_encyclopedia_request";
    public static void encode(C2SOpenEncyclopediaPacket packet, FriendlyByteBuf buffer) {}
    public static C2SOpenEncyclopediaPacket decode(FriendlyByteBuf buffer) { return new C2SOpenEncyclopediaPacket(); }
    /**
     * With a stored stamp of 100, a request at now 105 is skipped, and one at now 110 is accepted
     * and stores 110. A now below the stamp is also accepted, so a stale stamp cannot block
     * requests.
     */
    public static void handle(C2SOpenEncyclopediaPacket packet, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> { ServerPlayer player = context.getSender(); if (player == null || !player.m_6084_() || player.m_213877_()) return; long now = player.m_20194_().m_129783_().m_46467_(); long last = player.getPersistentData().m_128454_(LAST_OPEN); if (player.getPersistentData().m_128441_(LAST_OPEN) && now >= last && now - last < 10L) return; player.getPersistentData().m_128356_(LAST_OPEN, now); EncyclopediaManager.open(player, ""); }); context.setPacketHandled(true); }
}
