// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;

/**
 * A level's points of interest by position. As in the game, they are added and removed with the
 * blocks that make them (the launcher's place and break).
 */
public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    /** Host side: adds a point of interest at the position, replacing one already there. */
    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos, new PoiRecord(pos, type));
    }

    /** Host side: removes the point of interest at the position. */
    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    /** The points in the chunk whose type passes the filter (no villager takes tickets here). */
    public Stream<PoiRecord> m_27117_(Predicate<Holder<PoiType>> typeFilter, ChunkPos chunk, Occupancy occupancy) {
        // The occupancy argument is ignored here; the game also filters records by it and has
        // HAS_SPACE and IS_OCCUPIED besides ANY.
        return records.values().stream()
                .filter(record -> record.m_27257_().m_123341_() >> 4 == chunk.f_45578_
                        && record.m_27257_().m_123343_() >> 4 == chunk.f_45579_)
                .filter(record -> typeFilter.test(record.type()))
                .toList().stream();
    }

    public enum Occupancy {
        ANY
    }
}
