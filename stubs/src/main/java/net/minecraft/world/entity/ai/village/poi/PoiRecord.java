// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;

/** One point of interest; the stand-in makes none. */
public abstract class PoiRecord {
    public abstract BlockPos m_27257_();
}
