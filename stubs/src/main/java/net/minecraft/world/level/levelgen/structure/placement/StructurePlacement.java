// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** How a structure's starts are spread over chunks. */
public abstract class StructurePlacement {
    /** getLocatePos: the chunk's lowest corner at height 0. */
    public BlockPos m_227039_(ChunkPos chunk) {
        // No locate offset is added here, unlike the real placement.
        return new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ());
    }
}
