// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/**
 * A server player's connection. There is no client at the other end; each packet sent goes to the
 * handler the host set (by default nowhere).
 */
public class ServerGamePacketListenerImpl {
    private Consumer<Packet<?>> handler = packet -> { };

    public void m_9829_(Packet<?> packet) {
        handler.accept(packet);
    }

    /** Host side: where sent packets go. */
    public void setHandler(Consumer<Packet<?>> handler) {
        this.handler = handler;
    }
}
