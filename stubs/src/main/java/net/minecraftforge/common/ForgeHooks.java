// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.common;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public final class ForgeHooks {
    private ForgeHooks() {
    }

    /**
     * Posts PlayerInteractEvent.EntityInteractSpecific (nobody reads localPos, the point relative to
     * the target); a cancelled event answers with its cancellation result, otherwise null (nobody decided).
     */
    public static InteractionResult onInteractEntityAt(Player player, Entity entity, Vec3 localPos, InteractionHand hand) {
        // localPos is dropped because this stub's event keeps no local position, unlike Forge's,
        // which offers it through getLocalPos.
        PlayerInteractEvent.EntityInteractSpecific event =
                new PlayerInteractEvent.EntityInteractSpecific(player, hand, entity);
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : null;
    }
}
