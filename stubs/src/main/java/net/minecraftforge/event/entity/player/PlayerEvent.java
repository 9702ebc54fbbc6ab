// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/** An event about one player. */
public class PlayerEvent extends Event {
    private final Player player;

    public PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    /**
     * Lacks isEndConquered, unlike Forge's event.
     */
    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player) {
            super(player);
        }
    }

    /**
     * Carries neither dimension, while Forge's gives getFrom and getTo.
     */
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        public PlayerChangedDimensionEvent(Player player) {
            super(player);
        }
    }

    /** Posted when a player takes the result out of a crafting grid. */
    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack crafting;

        public ItemCraftedEvent(Player player, ItemStack crafting) {
            super(player);
            this.crafting = crafting;
        }

        public ItemStack getCrafting() {
            return crafting;
        }
    }

    /**
     * The smelted stack is not carried, unlike Forge's getSmelting.
     */
    public static class ItemSmeltedEvent extends PlayerEvent {
        public ItemSmeltedEvent(Player player) {
            super(player);
        }
    }

    /**
     * Neither the picked-up stack nor the item entity is carried, unlike Forge's.
     */
    public static class ItemPickupEvent extends PlayerEvent {
        public ItemPickupEvent(Player player) {
            super(player);
        }
    }

    /**
     * Posted when a new player object replaces the old one, as on respawn after a death.
     */
    public static class Clone extends PlayerEvent {
        /**
         * Lacks isWasDeath, unlike Forge's Clone.
         */
        private final Player original;

        public Clone(Player player, Player original) {
            super(player);
            this.original = original;
        }

        public Player getOriginal() {
            return original;
        }
    }
}
