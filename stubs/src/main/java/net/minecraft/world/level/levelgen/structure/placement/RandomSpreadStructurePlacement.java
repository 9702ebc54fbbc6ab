// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.SplittableRandom;

import net.minecraft.world.level.ChunkPos;

/**
 * Starts on a grid of square cells, spacing chunks wide: each cell has one potential chunk, picked
 * from the seed, the cell and the structure's salt within the first spacing - separation chunks
 * of the cell on each axis, so the potential chunks of neighbouring cells lie at least separation
 * chunks apart.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final long salt;

    /** separation is below spacing. */
    public RandomSpreadStructurePlacement(int spacing, int separation, long salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    /** spacing: cell size in chunks. */
    public int m_205003_() {
        return spacing;
    }

    /** getPotentialStructureChunk: the potential chunk of the cell holding chunk x, z. */
    public ChunkPos m_227008_(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        // Uses its own SplittableRandom mix, so its chunks differ from the real placement's for
        // the same seed and salt, and there is no triangular spread.
        SplittableRandom random = new SplittableRandom(seed ^ salt ^ (cellX * 0x9E3779B97F4A7C15L + cellZ) * 0xC2B2AE3D27D4EB4FL);
        int range = spacing - separation;
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }
}
