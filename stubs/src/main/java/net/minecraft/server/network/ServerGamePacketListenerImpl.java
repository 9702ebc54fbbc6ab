// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

/**
 * A server player's connection: to this JVM's client, whose player's state the host copies (so a
 * packet sent here goes nowhere), or to a remote client, another game, which shows what reaches it
 * under its player's name.
 */
public class ServerGamePacketListenerImpl {
    private final String remote;

    /** Host side: the connection of this JVM's client. */
    public ServerGamePacketListenerImpl() {
        this(null);
    }

    /** Host side: the connection of the named player's remote client (null: this JVM's client). */
    public ServerGamePacketListenerImpl(String remote) {
        this.remote = remote;
    }

    /** Host side: whether the client at the other end is a remote one. */
    public boolean isRemote() {
        return remote != null;
    }

    /** send. */
    public void m_9829_(Packet<?> packet) {
        // Here a packet for this JVM's client is dropped and one for a remote client is only
        // printed, whereas the game writes every packet to the connection.
        if (remote != null) received(packet);
    }

    /** Host side: a packet the remote client has read, shown as its record (shortened) or its type. */
    public void received(Object packet) {
        String text = packet instanceof Record ? packet.toString() : packet.getClass().getSimpleName();
        show("[packet] " + (text.length() > 160 ? text.substring(0, 159) + "…" : text));
    }

    /** Host side: a line the client shows; a remote client's line carries its player's name. */
    public void show(String line) {
        System.out.println(remote == null ? line : "[" + remote + "] " + line);
    }
}
