// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.chunk;

/** How far a chunk has been generated. */
public class ChunkStatus {
    /** STRUCTURE_STARTS. */
    public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
