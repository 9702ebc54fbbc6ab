// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a player drops an item; cancelling keeps it in the inventory. */
@Cancelable
public class ItemTossEvent extends Event {
    /**
     * No tossed ItemEntity is carried, unlike Forge's event.
     */
    private final Player player;

    public ItemTossEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
