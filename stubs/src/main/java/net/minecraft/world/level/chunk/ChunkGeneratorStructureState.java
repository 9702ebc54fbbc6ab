// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.chunk;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Where structures may start. There is no world generation: a structure has a placement only
 * once the host placed a start of it, and the placement's positions are those starts' chunks.
 */
public class ChunkGeneratorStructureState {
    private final StructureManager structures;
    private final long seed;
    private final Map<Structure, ConcentricRingsStructurePlacement> placements = new IdentityHashMap<>();

    public ChunkGeneratorStructureState(StructureManager structures, long seed) {
        this.structures = structures;
        this.seed = seed;
    }

    /** getPlacementsForStructure. */
    public List<StructurePlacement> m_255260_(Holder<Structure> structure) {
        Structure value = structure.m_203334_();
        if (structures.placedStarts().stream().noneMatch(start -> start.getStructure() == value)) return List.of();
        return List.of(placements.computeIfAbsent(value, ignored -> new ConcentricRingsStructurePlacement()));
    }

    /** getLevelSeed. */
    public long m_254887_() {
        return seed;
    }

    /** getRingPositionsFor: the chunks of the placed starts this placement stands for. */
    public List<ChunkPos> m_255182_(ConcentricRingsStructurePlacement placement) {
        Structure structure = placements.entrySet().stream().filter(entry -> entry.getValue() == placement)
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (structure == null) return null;
        return structures.placedStarts().stream().filter(start -> start.getStructure() == structure)
                .map(StructureStart::getChunkPos).distinct().toList();
    }
}
