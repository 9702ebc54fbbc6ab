// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A chunk: its position and lowest section. The stand-in stores no blocks in it. */
public class ChunkAccess {
    private final ChunkPos pos;
    private final int minSection;

    protected ChunkAccess(ChunkPos pos, int minBuildHeight) {
        this.pos = pos;
        this.minSection = minBuildHeight >> 4;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getMinSection() {
        return minSection;
    }
}
