// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** A block in a given state; the stand-in keeps no properties. */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** getBlock. */
    public Block m_60734_() {
        return block;
    }
}
