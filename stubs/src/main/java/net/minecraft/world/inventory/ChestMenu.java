// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** Host side: a chest's menu, the chest's slots and then the player's main inventory. */
public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(Container chest, int size, Inventory inventory) {
        for (int index = 0; index < size; index++) addSlot(new Slot(chest, index));
        // In order 0-35; the game's menu puts slots 9-35 before the hotbar 0-8.
        for (int index = 0; index < Inventory.MAIN_SIZE; index++) addSlot(new Slot(inventory, index));
    }
}
