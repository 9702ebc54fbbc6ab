// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;

/** Starts on a grid of cells, one candidate chunk per cell. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;

    public RandomSpreadStructurePlacement(int spacing) {
        this.spacing = spacing;
    }

    /** spacing: cell size in chunks. */
    public int m_205003_() {
        return spacing;
    }

    /** getPotentialStructureChunk: the first chunk of the cell holding chunk x, z. */
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        return new ChunkPos(Math.floorDiv(chunkX, spacing) * spacing, Math.floorDiv(chunkZ, spacing) * spacing);
    }
}
