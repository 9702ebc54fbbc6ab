/*
 * Credits players for uncancelled block placements through QuestApi, handled at lowest priority so
 * that cancellations by other listeners are seen.
 */
package net.evvavo.shels_quest_book.event.forge;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.QuestApi;

/** Records blocks placed by players. */
@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class QuestPlacementEvents {
    private QuestPlacementEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        // Non-player placers and those with m_213877_() true are ignored; the target is the placed
        // block's registry key as a string, counted once.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player
                && !player.m_213877_()) {
            QuestApi.advance(player, "place_block",
                    ForgeRegistries.BLOCKS.getKey(event.getPlacedBlock().m_60734_()).toString(), 1);
        }
    }
}
