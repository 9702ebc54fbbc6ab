// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Something that holds item stacks in numbered slots. */
public interface Container {
    ItemStack m_8020_(int slot);
}
