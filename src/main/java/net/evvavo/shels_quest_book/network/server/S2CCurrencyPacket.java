/*
 * Carries a player's currency capability state from the server to the client as a CompoundTag. The
 * server builds the record and encode sends the tag. On the client, decode rebuilds it, and handle
 * queues work on the main thread that, only on the client side, loads the tag into the local
 * player's currency capability.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.capability.currency.CurrencyCapability;

public record S2CCurrencyPacket(CompoundTag tag) {
    /**
     * A null tag becomes an empty CompoundTag, so encode and the client handler never see null.
     */
    public S2CCurrencyPacket {tag = tag == null ? new CompoundTag() : tag.m_6426_();}

    public static void encode(S2CCurrencyPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.tag);
    }

    public static S2CCurrencyPacket decode(FriendlyByteBuf buf) {
        return new S2CCurrencyPacket(buf.m_130260_());
    }

    public static void handle(S2CCurrencyPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handle(msg)));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    public static void handle(S2CCurrencyPacket msg) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player the update is dropped, and the same happens if the player lacks the
        // capability.
        if (player == null) return;
        player.getCapability(CurrencyCapability.CAPABILITY).ifPresent(capability -> {
            capability.deserializeNBT(msg.tag);
        });
    }
}
