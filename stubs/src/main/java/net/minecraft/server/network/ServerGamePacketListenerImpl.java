// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

/** A server player's connection. There is no client at the other end, so a packet sent goes nowhere. */
public class ServerGamePacketListenerImpl {
    public void m_9829_(Packet<?> packet) {
    }
}
