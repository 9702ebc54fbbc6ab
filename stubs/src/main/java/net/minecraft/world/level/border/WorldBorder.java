// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around 0,0. */
public class WorldBorder {
    /**
     * The size and centre are fixed here; the real border can be moved and resized.
     */
    private static final double SIZE = 59_999_968.0D;

    /** isWithinBounds: x and z inside the square. */
    public boolean m_61937_(BlockPos pos) {
        double half = SIZE / 2.0D;
        return pos.m_123341_() + 1 > -half && pos.m_123341_() < half
                && pos.m_123343_() + 1 > -half && pos.m_123343_() < half;
    }
}
