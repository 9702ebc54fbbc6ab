// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** One point of interest: where it is and its type. */
public final class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> type;

    public PoiRecord(BlockPos pos, Holder<PoiType> type) {
        this.pos = pos;
        this.type = type;
    }

    /** Where the point is. */
    public BlockPos m_27257_() {
        return pos;
    }

    /** Host side: the type, for PoiManager's filter. */
    public Holder<PoiType> type() {
        return type;
    }
}
