/*
 * Attaches the mod's capabilities to entities, carries player capability data across a player
 * clone, and pushes quest, encyclopedia and category state to clients. Mobs get entity content
 * data. Players get quest progress, currency and encyclopedia data, and each provider is
 * invalidated through the event's listener. On clone, the original player's capabilities are
 * revived, copied into the new player and then invalidated again. Login, respawn and dimension
 * change share the private sync helper, while datapack sync handles either one player or every
 * online player.
 */
package net.evvavo.shels_quest_book.capability;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.capability.currency.CurrencyCapability;
import net.evvavo.shels_quest_book.capability.encyclopedia.EncyclopediaCapability;
import net.evvavo.shels_quest_book.capability.entity.EntityContentCapability;
import net.evvavo.shels_quest_book.capability.quest.QuestCapability;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.encyclopedia.runtime.EncyclopediaManager;
import net.evvavo.shels_quest_book.network.server.S2CQuestCategoriesPacket;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class ShelCapManager {

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        // Player and Mob are separate subclasses of LivingEntity, so an entity matches at most one
        // of these branches.
        if (event.getObject() instanceof Mob) {
            EntityContentCapability.Provider provider = new EntityContentCapability.Provider();
            event.addCapability(EntityContentCapability.ENTITY_DATA, provider);
            event.addListener(provider::invalidate);
        }

        if (event.getObject() instanceof Player) {
            QuestCapability.Provider provider = new QuestCapability.Provider();
            event.addCapability(QuestCapability.QUESTS, provider);
            event.addListener(provider::invalidate);

            CurrencyCapability.Provider currencyProvider = new CurrencyCapability.Provider();
            event.addCapability(CurrencyCapability.CURRENCY, currencyProvider);
            event.addListener(currencyProvider::invalidate);

            EncyclopediaCapability.Provider encyclopediaProvider = new EncyclopediaCapability.Provider();
            event.addCapability(EncyclopediaCapability.ID, encyclopediaProvider);
            event.addListener(encyclopediaProvider::invalidate);
        }

    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Returns without copying anything when the new entity's m_9236_().f_46443_ flag is set.
        if (event.getEntity().m_9236_().f_46443_) return;

        // The original player's capabilities are invalidated once it is removed, so they must be
        // revived before they can be read here. The invalidateCaps call at the end restores that
        // state after the copy.
        event.getOriginal().reviveCaps();
        // Each copy runs only if both the old and new player have the capability. Quest and
        // encyclopedia data round-trip through their own save and load, and currency through its
        // NBT form.
        event.getOriginal().getCapability(QuestCapability.CAPABILITY).ifPresent(old ->
                event.getEntity().getCapability(QuestCapability.CAPABILITY).ifPresent(current ->
                        current.load(old.save())));

        event.getOriginal().getCapability(CurrencyCapability.CAPABILITY).ifPresent(old ->
                event.getEntity().getCapability(CurrencyCapability.CAPABILITY).ifPresent(current ->
                        current.deserializeNBT(old.serializeNBT())));

        event.getOriginal().getCapability(EncyclopediaCapability.CAPABILITY).ifPresent(old ->
                event.getEntity().getCapability(EncyclopediaCapability.CAPABILITY).ifPresent(current ->
                        current.load(old.save())));
        event.getOriginal().invalidateCaps();
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Only login sends the quest categories packet. Respawn and dimension change resend
        // progress alone.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            S2CQuestCategoriesPacket.sync(serverPlayer);
        }
        sync(event);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        sync(event);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        sync(event);
    }

    @SubscribeEvent
    public static void datapacks(OnDatapackSyncEvent event) {
        // A non-null player means a single player is being synced. Otherwise every player in the
        // list gets the packets, and only this loop also refreshes dialogue.
        if (event.getPlayer() != null) {
            S2CQuestCategoriesPacket.sync(event.getPlayer());
            QuestManager.sync(event.getPlayer(), false);
            EncyclopediaManager.sync(event.getPlayer());
        } else {
            for (ServerPlayer player : event.getPlayerList().m_11314_()) {
                S2CQuestCategoriesPacket.sync(player);
                QuestManager.sync(player, false);
                DialogueManager.refresh(player);
                EncyclopediaManager.sync(player);
            }
        }
    }

    /**
     * Players that are not server players are ignored, so client-side events send nothing.
     */
    private static void sync(PlayerEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            QuestManager.sync(player, false);
            EncyclopediaManager.sync(player);
        }
    }
}
