// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.chunk;

/** How far a chunk has been generated. */
public class ChunkStatus {
    /** STRUCTURE_STARTS. */
    public static final ChunkStatus f_62315_ = new ChunkStatus();

    private ChunkStatus() {
    }
}
