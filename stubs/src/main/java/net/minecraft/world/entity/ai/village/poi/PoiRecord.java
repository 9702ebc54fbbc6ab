// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** One point of interest: where it is and its type. */
public record PoiRecord(BlockPos pos, Holder<PoiType> type) {
    public BlockPos m_27257_() {
        return pos;
    }
}
