/*
 * Pushes one HUD dialogue line, a speaker and a text, from the server to DialogueHud on the client
 * main thread, either queued or not.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.dialogue.hud.DialogueHud;

/**
 * 服务端 -> 客户端
 * 同步 HuD 对话消息
 */
public record S2CHudDialoguePacket(Component speaker, Component text, boolean queued) {
    /**
     * Without the flag, queued is false and handle takes the DialogueHud.receive path.
     */
    public S2CHudDialoguePacket(Component speaker, Component text) {this(speaker, text, false);}

    public static void encode(S2CHudDialoguePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130083_(packet.speaker());
        buffer.m_130083_(packet.text());
        buffer.writeBoolean(packet.queued());
    }

    public static S2CHudDialoguePacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so speaker, text and flag are read in the order
        // encode wrote them.
        return new S2CHudDialoguePacket(buffer.m_130238_(), buffer.m_130238_(), buffer.readBoolean());
    }

    public static void handle(S2CHudDialoguePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // queued selects DialogueHud.receiveQueued, otherwise DialogueHud.receive is called;
        // either call runs only on the client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (packet.queued()) DialogueHud.receiveQueued(packet.speaker(), packet.text());
            else DialogueHud.receive(packet.speaker(), packet.text());
        }));
        context.setPacketHandled(true);
    }
}
