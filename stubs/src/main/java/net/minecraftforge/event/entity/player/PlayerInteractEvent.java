// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.event.entity.player;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * A player's use of a hand. When a listener cancels the event, the game skips its own handling and
 * returns the cancellation result (null when none was set, meaning "pass").
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    /**
     * Starts null here, while Forge's starts at InteractionResult.PASS.
     */
    @Nullable
    private InteractionResult cancellationResult;

    public PlayerInteractEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /** The stack in the hand used, read from the player now. */
    public ItemStack getItemStack() {
        return getEntity().m_21120_(hand);
    }

    @Nullable
    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        cancellationResult = result;
    }

    @Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }

    /**
     * Carries no block position or hit vector, unlike Forge's getPos and getHitVec.
     */
    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }

    @Cancelable
    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** Interaction at a point of the target. */
    @Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        /**
         * No local hit position is kept, unlike Forge's getLocalPos.
         */
        private final Entity target;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }
}
