/*
 * Each handler runs at lowest priority, after other listeners have had the chance to cancel, and
 * passes the player, target and item involved to QuestManager or QuestActionItems. Handlers that
 * take a player skip it when m_213877_() is true.
 */
package net.evvavo.shels_quest_book.event.forge;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.quest.item.QuestActionItems;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

/** Routes server-side game events into quest progress. */
@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class QuestEvents {
    private QuestEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void projectile(EntityJoinLevelEvent event) {
        // Only newly spawned projectiles count: entities reloaded from disk, cancelled joins and
        // levels whose f_46443_ flag is set are skipped.
        if (!event.isCanceled() && !event.loadedFromDisk() && !event.getLevel().f_46443_
                && event.getEntity() instanceof Projectile projectile) {
            QuestActionItems.captureProjectile(projectile);
        }
    }

    /** Records an item taken from a crafting result. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.m_213877_()) {
            QuestManager.recordCraft(player, event.getCrafting());
        }
    }

    /**
     * Records a block broken by a player. A cancelled event is
     * intentionally ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void mined(BlockEvent.BreakEvent event) {
        if (!event.isCanceled() && event.getPlayer() instanceof ServerPlayer player
                && !player.m_213877_()) {
            // The target is the block's registry key as a string, counted once, with the player's
            // m_21205_() item passed along.
            QuestManager.advance(player, "break_block",
                    ForgeRegistries.BLOCKS.getKey(event.getState().m_60734_()).toString(), 1,
                    player.m_21205_());
        }
    }

    /** Records a server-side kill credited to a player. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Cancelled deaths and levels with f_46443_ set are ignored.
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) return;
        // The source's m_7639_() player takes precedence. Otherwise the dying entity's m_21232_()
        // player gets the kill, and with neither there is nothing to record.
        ServerPlayer player = event.getSource().m_7639_() instanceof ServerPlayer direct ? direct
                : event.getEntity().m_21232_() instanceof ServerPlayer credited ? credited : null;
        if (player == null || player.m_213877_()) return;
        // The item recorded is resolved from the player and the damage source by
        // QuestActionItems.forDamage.
        QuestManager.recordKill(player, event.getEntity(),
                QuestActionItems.forDamage(player, event.getSource()));
    }
}
