// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;

/** A 16x16x16 section position. */
public class SectionPos {
    private final int x;
    private final int y;
    private final int z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** blockToSectionCoord. */
    public static int m_123171_(int block) {
        return block >> 4;
    }

    /** The lowest section of the chunk. */
    public static SectionPos m_175562_(ChunkAccess chunk) {
        return new SectionPos(chunk.getPos().f_45578_, chunk.getMinSection(), chunk.getPos().f_45579_);
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }
}
