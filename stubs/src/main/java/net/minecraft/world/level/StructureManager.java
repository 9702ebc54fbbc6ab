// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** The structure starts of a level. No world generation: only starts the host placed exist. */
public class StructureManager {
    private final Level level;
    private final List<StructureStart> starts = new ArrayList<>();

    public StructureManager(Level level) {
        this.level = level;
    }

    /** checkStructurePresence. */
    public StructureCheckResult m_220473_(ChunkPos chunk, Structure structure, boolean skipKnownStructures) {
        // skipKnownStructures is ignored, and only placed starts are searched, so the answer is
        // never CHUNK_LOAD_NEEDED as the real manager can answer.
        return starts.stream().anyMatch(start -> start.getStructure() == structure && start.getChunkPos().equals(chunk))
                ? StructureCheckResult.START_PRESENT : StructureCheckResult.START_NOT_PRESENT;
    }

    /** getStartForStructure: the start of structure in the section's chunk, or null. */
    public StructureStart m_220512_(SectionPos section, Structure structure, ChunkAccess chunk) {
        return starts.stream().filter(start -> start.getStructure() == structure
                && start.getChunkPos().equals(chunk.getPos())).findFirst().orElse(null);
    }

    /** getStructureAt: a start of structure whose bounds hold pos, or an invalid start. */
    public StructureStart m_220524_(BlockPos pos, Structure structure) {
        return starts.stream().filter(start -> start.getStructure() == structure && start.m_73603_()
                && start.m_73602_().stream().anyMatch(piece -> piece.m_73547_().isInside(pos)))
                .findFirst().orElse(StructureStart.INVALID_START);
    }

    /**
     * Host side: places one start of the registered structure id around pos. It starts where the
     * structure's placement allows a start for pos's chunk (for random spread, the potential chunk
     * of that chunk's cell; else pos's chunk), and its single piece holds pos (32 blocks each way)
     * and that chunk.
     */
    public StructureStart placeStructure(ResourceLocation id, BlockPos pos) {
        Holder<Structure> holder = level.m_9598_().m_6632_(Registries.f_256944_)
                .flatMap(registry -> registry.m_203636_(ResourceKey.m_135785_(Registries.f_256944_, id)))
                .orElseThrow(() -> new IllegalArgumentException("Unknown structure: " + id));
        ChunkPos chunk = new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (level instanceof ServerLevel server) {
            ChunkGeneratorStructureState state = server.m_7726_().m_255415_();
            for (StructurePlacement placement : state.m_255260_(holder)) {
                if (placement instanceof RandomSpreadStructurePlacement spread) {
                    chunk = spread.m_227008_(state.m_254887_(), chunk.f_45578_, chunk.f_45579_);
                }
            }
        }
        BoundingBox bounds = new BoundingBox(Math.min(pos.m_123341_() - 32, chunk.getMinBlockX()), pos.m_123342_() - 32,
                Math.min(pos.m_123343_() - 32, chunk.getMinBlockZ()), Math.max(pos.m_123341_() + 32, chunk.getMinBlockX() + 15),
                pos.m_123342_() + 32, Math.max(pos.m_123343_() + 32, chunk.getMinBlockZ() + 15));
        StructureStart start = new StructureStart(holder.m_203334_(), chunk, List.of(new StructurePiece(bounds)));
        starts.add(start);
        return start;
    }

    /** The starts placed so far. */
    public List<StructureStart> placedStarts() {
        return Collections.unmodifiableList(starts);
    }
}
