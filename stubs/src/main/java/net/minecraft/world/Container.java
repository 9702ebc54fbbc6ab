// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Something that holds item stacks in numbered slots. */
public interface Container {
    int m_6643_();

    ItemStack m_8020_(int slot);

    /** Host side: puts a stack in a slot. */
    void setItem(int slot, ItemStack stack);

    /** Marks the contents as changed. */
    void m_6596_();
}
