// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** Posted when a player opens or closes a container menu. */
public class PlayerContainerEvent extends PlayerEvent {
    /**
     * Carries no menu, while Forge's event gives it through getContainer.
     */
    public PlayerContainerEvent(Player player) {
        super(player);
    }

    public static class Open extends PlayerContainerEvent {
        public Open(Player player) {
            super(player);
        }
    }

    public static class Close extends PlayerContainerEvent {
        public Close(Player player) {
            super(player);
        }
    }
}
