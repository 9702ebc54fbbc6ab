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
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Where structures may start. The stronghold (and any structure not listed below) keeps
 * concentric rings, whose positions are the chunks of the starts the host placed; the others
 * spread at random over a grid of cells. There is no world generation: a start exists only where
 * the host placed one.
 */
public class ChunkGeneratorStructureState {
    /** Spacing and separation, in chunks, of the structures that spread at random (the stand-in's own choice). */
    private static final Map<String, int[]> SPREAD = Map.of("minecraft:village_plains", new int[] {30, 6},
            "minecraft:village_desert", new int[] {30, 6}, "minecraft:desert_pyramid", new int[] {24, 6},
            "minecraft:mineshaft", new int[] {4, 2}, "minecraft:fortress", new int[] {24, 4});

    private final StructureManager structures;
    private final long seed;
    private final Map<Structure, StructurePlacement> placements = new IdentityHashMap<>();

    public ChunkGeneratorStructureState(StructureManager structures, long seed) {
        this.structures = structures;
        this.seed = seed;
    }

    /** getPlacementsForStructure: its one placement. */
    public List<StructurePlacement> m_255260_(Holder<Structure> structure) {
        String id = structure instanceof Holder.Reference<Structure> reference ? reference.key().m_135782_().toString() : "";
        int[] spread = SPREAD.get(id);
        // Every structure gets one placement here; the real state returns an empty list for a
        // structure in no structure set.
        return List.of(placements.computeIfAbsent(structure.m_203334_(), ignored -> spread == null
                ? new ConcentricRingsStructurePlacement()
                : new RandomSpreadStructurePlacement(spread[0], spread[1], id.hashCode())));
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
