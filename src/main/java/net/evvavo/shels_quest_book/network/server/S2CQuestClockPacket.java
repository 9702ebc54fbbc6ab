/*
 * A server-to-client message carrying the overworld day time as one long. On arrival it is queued
 * onto the client thread and handed to QuestRepeatCountdown.clock.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.quest.render.QuestRepeatCountdown;

/**
 * The overworld day time, sent once a second for the journal's game-day repeat countdown.
 */
public record S2CQuestClockPacket(long dayTime) {

    public static void encode(S2CQuestClockPacket packet, FriendlyByteBuf buffer) {
        // Sent as a full 8-byte long with no range check.
        buffer.writeLong(packet.dayTime());
    }

    public static S2CQuestClockPacket decode(FriendlyByteBuf buffer) {
        return new S2CQuestClockPacket(buffer.readLong());
    }

    public static void handle(S2CQuestClockPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The nested supplier runs only on the client distribution, so QuestRepeatCountdown is
        // never loaded on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> QuestRepeatCountdown.clock(packet.dayTime())));
        context.setPacketHandled(true);
    }
}
