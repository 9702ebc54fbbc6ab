// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;

/** A level's points of interest. The game adds them as blocks are placed; the stand-in has no POI types, so none. */
public class PoiManager {
    /** The points in the chunk whose type passes the filter and whose occupancy matches: none. */
    public Stream<PoiRecord> m_27117_(Predicate<Holder<PoiType>> typeFilter, ChunkPos chunk, Occupancy occupancy) {
        return Stream.empty();
    }

    public enum Occupancy {
        HAS_SPACE,
        IS_OCCUPIED,
        ANY
    }
}
