// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.protocol;

/** A message the game sends to the other side; T is the listener that handles it. */
public interface Packet<T> {
}
