// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.chunk;

/** A chunk. The stand-in stores nothing in it, and nothing reads it. */
public class ChunkAccess {
}
