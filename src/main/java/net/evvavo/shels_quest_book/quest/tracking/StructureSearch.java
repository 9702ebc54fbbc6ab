/*
 * Finds the nearest instance of a quest's target structure around an origin without scanning the
 * world chunk by chunk. The constructor resolves the target structures from the registry and
 * gathers candidate chunks from each structure's random-spread or concentric-ring placements. It
 * then filters the candidates and sorts them nearest first into a queue. Each step() call checks
 * one candidate against the structure manager. When a start is confirmed, step() records the
 * structure's bounds and a marker position from markerPosition, which ends the search.
 */
package net.evvavo.shels_quest_book.quest.tracking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.phys.Vec3;
import net.evvavo.shels_quest_book.quest.definition.QuestLocation;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;

class StructureSearch implements LocationSearch {
    private final ServerLevel level;
    /**
     * Holds the candidates nearest first; step() removes the head, so the closest unchecked
     * candidate is always tried next.
     */
    private final Queue<Candidate> candidates;

    /**
     * Stays null until a step confirms a structure start; a non-null value ends the search even if
     * candidates remain.
     */
    private Vec3 found;
    private BoundingBox bounds;

    StructureSearch(ServerLevel level, QuestLocation location, BlockPos origin) {
        this.level = level;
        // Without this registry no targets can be resolved, so the queue stays empty and
        // finished() is true at once.
        Registry<Structure> registry = level.m_9598_().m_6632_(Registries.f_256944_).orElse(null);
        if (registry == null) {
            this.candidates = new ArrayDeque<>();
            return;
        }
        // Using a set drops duplicate candidates, since the record compares by structure, chunk
        // and locate position; overlapping grids or repeated placements are then checked only
        // once.
        HashSet<Candidate> set = new HashSet<>();
        for (Holder<Structure> structure : RegistryTargets.holders(registry, location.target()).toList()) {
            ChunkGeneratorStructureState generatorState = level.m_7726_().m_255415_();
            for (StructurePlacement placement : generatorState.m_255260_(structure)) {
                if (placement instanceof RandomSpreadStructurePlacement randomPlacement) {
                    // Walks a (2r+1) by (2r+1) grid around the origin's chunk in steps of
                    // m_205003_. With searchRadius 2 that is 25 queries per random-spread
                    // placement, and a radius of 0 asks only about the origin's own cell.
                    for (int x = -location.searchRadius(); x <= location.searchRadius(); ++x) {
                        for (int z = -location.searchRadius(); z <= location.searchRadius(); ++z) {
                            ChunkPos chunk =
                                    randomPlacement.m_227008_(
                                            generatorState.m_254887_(),
                                            SectionPos.m_123171_(origin.m_123341_())
                                                    + x * randomPlacement.m_205003_(),
                                            SectionPos.m_123171_(origin.m_123343_())
                                                    + z * randomPlacement.m_205003_());
                            set.add(new Candidate(structure, chunk, placement.m_227039_(chunk)));
                        }
                    }
                    continue;
                }
                if (placement instanceof ConcentricRingsStructurePlacement concentricPlacement) {
                    // Concentric placements supply a whole list of chunks, which is added
                    // regardless of searchRadius; a null list adds nothing. Placements of any
                    // other type contribute no candidates.
                    List<ChunkPos> chunks = generatorState.m_255182_(concentricPlacement);
                    if (chunks != null) {
                        chunks.forEach(chunk ->
                                set.add(new Candidate(structure, chunk, placement.m_227039_(chunk))));
                    }
                }
            }
        }
        List<Candidate> sorted = new ArrayList<>(set);
        // Candidates whose locate position fails the level's m_6857_ check are dropped before
        // sorting, so they are never loaded.
        sorted.removeIf(candidate -> !level.m_6857_().m_61937_(candidate.locatePos()));
        // Sorting by squared horizontal distance keeps the nearest first without a square root.
        // Ties have no defined order, because the list comes from a HashSet.
        sorted.sort(Comparator.comparingDouble(candidate -> horizontalDistanceSquared(candidate.locatePos(), origin)));
        this.candidates = new ArrayDeque<>(sorted);
    }

    @Override
    public boolean finished() {
        return found != null || candidates.isEmpty();
    }

    @Override
    public Vec3 found() {
        return found;
    }

    @Override
    public BoundingBox bounds() {
        return bounds;
    }

    /**
     * Checks one candidate per call, so a caller spreads the search over many calls until
     * finished(). A candidate that fails is simply discarded.
     */
    @Override
    public void step() {
        if (finished()) {
            return;
        }
        Candidate candidate = candidates.remove();
        ChunkPos chunk = candidate.chunk();
        Holder<Structure> structure = candidate.structure();
        StructureManager manager = level.m_215010_();
        // A START_NOT_PRESENT answer rejects the candidate before any chunk is fetched; any other
        // result still needs the chunk to confirm.
        if (manager.m_220473_(chunk, structure.m_203334_(), false)
                == StructureCheckResult.START_NOT_PRESENT) {
            return;
        }
        // Gets the chunk at status ChunkStatus.f_62315_ so the manager can read the structure
        // start stored for this chunk section.
        ChunkAccess access = level.m_46819_(chunk.f_45578_, chunk.f_45579_, ChunkStatus.f_62315_);
        StructureStart start = manager.m_220512_(
                SectionPos.m_175562_(access),
                structure.m_203334_(),
                access);
        // A missing start, or one failing m_73603_, discards the candidate and leaves found null.
        if (start == null || !start.m_73603_()) {
            return;
        }
        // The whole start's box is kept as bounds, while the marker height uses only the
        // individual piece boxes.
        bounds = start.m_73601_();
        found = markerPosition(
                candidate.locatePos(),
                start.m_73602_().stream().map(StructurePiece::m_73547_).toList());
    }

    /**
     * Ignores Y entirely; for example, (3, 64, 4) against (0, 10, 0) gives 9 + 16 = 25.
     */
    private static double horizontalDistanceSquared(BlockPos first, BlockPos second) {
        double deltaX = first.m_123341_() - (double) second.m_123341_();
        double deltaZ = first.m_123343_() - (double) second.m_123343_();
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    // Marker stays on the locate column, at the height of the horizontally nearest piece.
    static Vec3 markerPosition(BlockPos locatePos, List<BoundingBox> structureBounds) {
        // Scores each piece by clamping the locate column into its X range m_162395_..m_162399_
        // and Z range m_162398_..m_162401_, then measuring to that point. For example, an X range
        // of 10..20 with locate x 5 clamps to 10 and adds 25, while a column inside the box scores
        // 0.
        BoundingBox nearest = structureBounds.stream()
                .min(Comparator.comparingDouble(bounds -> {
                    double x = Math.max(
                            bounds.m_162395_(),
                            Math.min(bounds.m_162399_(), locatePos.m_123341_()));
                    double z = Math.max(
                            bounds.m_162398_(),
                            Math.min(bounds.m_162401_(), locatePos.m_123343_()));
                    double deltaX = x - locatePos.m_123341_();
                    double deltaZ = z - locatePos.m_123343_();
                    return deltaX * deltaX + deltaZ * deltaZ;
                }))
                .orElseThrow(() -> new IllegalStateException("有效结构缺少部件"));
        // The 0.5 offsets centre the marker in its block; Y comes from m_162394_() of the chosen
        // piece.
        return new Vec3(
                locatePos.m_123341_() + 0.5,
                nearest.m_162394_().m_123342_() + 0.5,
                locatePos.m_123343_() + 0.5);
    }

    /**
     * Identifies one place to check. Record equality lets duplicates collapse in the constructor's
     * set.
     */
    private record Candidate(
            Holder<Structure> structure,
            ChunkPos chunk,
            BlockPos locatePos) {
    }
}
