// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Told by a menu when one of its slots or data values changed. */
public interface ContainerListener {
    void m_7934_(AbstractContainerMenu menu, int slot, ItemStack stack);

    void m_142153_(AbstractContainerMenu menu, int id, int value);
}
