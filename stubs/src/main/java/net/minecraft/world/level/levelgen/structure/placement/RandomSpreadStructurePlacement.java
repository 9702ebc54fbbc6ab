// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;

/** Starts on a grid of cells, one candidate chunk per cell; the stand-in makes none. */
public abstract class RandomSpreadStructurePlacement extends StructurePlacement {
    /** spacing: cell size in chunks. */
    public abstract int m_205003_();

    /** getPotentialStructureChunk. */
    public abstract ChunkPos m_227008_(long seed, int chunkX, int chunkZ);
}
