// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** The player's own menu: one slot per inventory slot (there is no crafting grid here). */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        for (int index = 0; index < inventory.m_6643_(); index++) {
            // Menu index equals inventory slot, unlike the game's layout.
            addSlot(new Slot(inventory, index));
        }
    }
}
