// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** One point of interest: where it is, its type and how many of its tickets are taken. */
public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> type;
    private int freeTickets;

    public PoiRecord(BlockPos pos, Holder<PoiType> type) {
        this.pos = pos;
        this.type = type;
        this.freeTickets = type.m_203334_().maxTickets();
    }

    public BlockPos m_27257_() {
        return pos;
    }

    public Holder<PoiType> type() {
        return type;
    }

    public boolean hasSpace() {
        return freeTickets > 0;
    }

    public boolean isOccupied() {
        return freeTickets < type.m_203334_().maxTickets();
    }

    /** Host side: takes one ticket, if one is free. */
    public boolean acquireTicket() {
        if (freeTickets <= 0) return false;
        freeTickets--;
        return true;
    }
}
