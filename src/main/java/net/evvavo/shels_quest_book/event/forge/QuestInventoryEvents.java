/*
 * One Watch per player UUID listens to the player's f_36095_ menu and to any other open f_36096_
 * menu, and sets a dirty flag when a slot backed by the player's m_150109_() container changes.
 * Pickup, craft, smelt, container open and close, and uncancelled tosses set the same flag, and
 * each tick also compares the inventory's m_36072_() counter. The tick handler uses the flag to
 * choose between a full QuestManager.sample and sampleConditional. Watches are detached and
 * dropped on logout and when the server stops.
 */
package net.evvavo.shels_quest_book.event.forge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;

/**
 * Tracks inventory changes per player and samples quest holdings on the
 * player tick; item-flow events mark the player's holdings as changed.
 */
@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class QuestInventoryEvents {
    /**
     * Keyed by UUID; a Watch only counts while its player field is the current entity object for
     * that UUID.
     */
    private static final Map<UUID, Watch> WATCHES = new HashMap<>();

    private QuestInventoryEvents() {
    }

    private static class Watch implements ContainerListener {
        final ServerPlayer player;
        AbstractContainerMenu inventoryMenu;
        AbstractContainerMenu activeMenu;
        int changes;
        /**
         * Starts true so the first tick after creation takes a full sample.
         */
        boolean dirty = true;

        Watch(ServerPlayer player) {
            this.player = player;
            this.changes = player.m_150109_().m_36072_();
        }

        /**
         * Called every tick to follow the player's current menus; switching either one moves the
         * listener and marks the watch dirty. The open menu is stored as null when it is the
         * inventory menu itself, so the watch is never registered twice on one menu.
         */
        void refreshMenus() {
            if (inventoryMenu != player.f_36095_) {
                if (inventoryMenu != null) inventoryMenu.m_38943_(this);
                inventoryMenu = player.f_36095_;
                inventoryMenu.m_38893_(this);
                dirty = true;
            }
            AbstractContainerMenu next = player.f_36096_ == inventoryMenu
                    ? null : player.f_36096_;
            if (activeMenu != next) {
                if (activeMenu != null) activeMenu.m_38943_(this);
                activeMenu = next;
                if (activeMenu != null) activeMenu.m_38893_(this);
                dirty = true;
            }
        }

        @Override
        public void m_7934_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            // The bounds check guards slot indices outside the menu's f_38839_ list. Only slots
            // whose f_40218_ is the player's own m_150109_() container count, so changes to a
            // chest's own slots do not.
            if (slot >= 0 && slot < menu.f_38839_.size()
                    && menu.m_38853_(slot).f_40218_ == player.m_150109_()) {
                dirty = true;
            }
        }

        /**
         * Data-value updates do not affect holdings.
         */
        @Override
        public void m_142153_(AbstractContainerMenu menu, int id, int value) {
        }

        void detach() {
            if (inventoryMenu != null) inventoryMenu.m_38943_(this);
            if (activeMenu != null) activeMenu.m_38943_(this);
        }
    }

    private static Watch watch(ServerPlayer player) {
        Watch watch = WATCHES.get(player.m_20148_());
        // A different entity object under the same UUID gets a new Watch; the old one is detached
        // first so stale menus stop calling it.
        if (watch == null || watch.player != player) {
            if (watch != null) watch.detach();
            watch = new Watch(player);
            WATCHES.put(player.m_20148_(), watch);
        }
        return watch;
    }

    private static void mark(PlayerEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.m_213877_()) {
            watch(player).dirty = true;
        }
    }

    @SubscribeEvent
    public static void pickedUp(PlayerEvent.ItemPickupEvent event) {
        mark(event);
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        mark(event);
    }

    @SubscribeEvent
    public static void smelted(PlayerEvent.ItemSmeltedEvent event) {
        mark(event);
    }

    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open event) {
        mark(event);
    }

    @SubscribeEvent
    public static void closed(PlayerContainerEvent.Close event) {
        mark(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tossed(ItemTossEvent event) {
        if (!event.isCanceled() && event.getPlayer() instanceof ServerPlayer player
                && !player.m_213877_()) {
            watch(player).dirty = true;
        }
    }

    /**
     * Once a second: repeatable reset, delayed accepting and clock
     * synchronisation. Holdings are sampled on every tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.m_213877_() || !player.m_6084_()) {
            return;
        }
        if (player.f_19797_ % 20 == 0) {
            if (QuestManager.refreshRepeats(player)) QuestManager.sync(player, false);
            QuestManager.processScheduledAcceptances(player);
            QuestManager.syncClock(player);
        }
        Watch watch = watch(player);
        watch.refreshMenus();
        // A changed counter marks the watch dirty even when no listener or event fired.
        int changes = player.m_150109_().m_36072_();
        if (changes != watch.changes) {
            watch.changes = changes;
            watch.dirty = true;
        }
        // Full sample when holdings changed or once a second; otherwise only
        // the conditional sample.
        if (!watch.dirty && player.f_19797_ % 20 != 0) {
            QuestManager.sampleConditional(player);
            return;
        }
        // Cleared before sampling. A pickup on tick 41 gives a full sample on tick 41; tick 42
        // with no change only samples conditionals, and tick 60 samples fully regardless.
        watch.dirty = false;
        QuestManager.sample(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Watch watch = WATCHES.get(event.getEntity().m_20148_());
        // Only the watch belonging to this entity object is removed, so a watch already replaced
        // for a newer entity with the same UUID stays.
        if (watch != null && watch.player == event.getEntity()) {
            WATCHES.remove(event.getEntity().m_20148_());
            watch.detach();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Each listener is unregistered from the menus it holds before the map is emptied.
        WATCHES.values().forEach(Watch::detach);
        WATCHES.clear();
    }
}
