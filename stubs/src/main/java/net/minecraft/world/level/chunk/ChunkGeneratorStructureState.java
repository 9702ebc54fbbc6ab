// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Where structures may start: nowhere, as there is no world generation. */
public class ChunkGeneratorStructureState {
    private final long seed;

    public ChunkGeneratorStructureState(long seed) {
        this.seed = seed;
    }

    /** getPlacementsForStructure: none. */
    public List<StructurePlacement> m_255260_(Holder<Structure> structure) {
        return List.of();
    }

    /** getLevelSeed. */
    public long m_254887_() {
        return seed;
    }

    /** getRingPositionsFor: null, as this state hands out no placement. */
    public List<ChunkPos> m_255182_(ConcentricRingsStructurePlacement placement) {
        return null;
    }
}
