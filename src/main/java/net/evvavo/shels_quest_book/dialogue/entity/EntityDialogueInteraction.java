/*
 * Routes right-clicks on entities through a fixed order: the QUEST_BOOK_WAND check opens
 * DialogueAuthoring, NPC_WAND or the m_6144_/m_20310_(2) case on a DialogueNpc opens NpcEditor,
 * DIALOGUE_WAND opens EntityDialogueEditor, and otherwise the entity's stored dialogue bindings
 * are tried. Bindings live as a JSON string in the entity's content capability, read by
 * configuration and written by save. CLICKS records each player's last successful dialogue open so
 * that a repeated event for the same entity within one tick is swallowed. BYPASS lets vanilla
 * replay a normal interaction without this router taking it over. CLICKS is dropped per player on
 * logout, and stopped clears it.
 */
package net.evvavo.shels_quest_book.dialogue.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.api.DialogueApi;
import net.evvavo.shels_quest_book.capability.entity.EntityContentCapability;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.content.entity.DialogueNpc;
import net.evvavo.shels_quest_book.content.item.ModItems;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueAuthoring;
import net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry;

/** 实体右键的最终路由入口。 */
@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class EntityDialogueInteraction {
    /**
     * Per-thread set of player UUIDs currently inside vanilla. While a player is present, interact
     * returns before doing any dialogue routing.
     */
    private static final ThreadLocal<Set<UUID>> BYPASS = ThreadLocal.withInitial(HashSet::new);
    /**
     * Keyed by player UUID, this holds the target entity UUID and game time of the last dialogue
     * this router opened.
     */
    private static final Map<UUID, Click> CLICKS = new HashMap<>();
    private EntityDialogueInteraction() {}

    public static String configuration(Entity entity) {
        // An entity without the capability gives "[]", the same value as having no bindings, and
        // interact treats that as nothing to route.
        return entity.getCapability(EntityContentCapability.CAPABILITY).map(value -> value.dialogues()).orElse("[]");
    }

    public static void save(Entity entity, EntityDialogueBindings bindings) {
        // Unlike configuration, save throws IllegalStateException when the entity lacks the
        // capability.
        entity.getCapability(EntityContentCapability.CAPABILITY)
            .orElseThrow(() -> new IllegalStateException("实体缺少内容 Capability"))
            .dialogues(bindings);
    }

    /**
     * Both interaction event kinds are handled identically at HIGH priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void specific(PlayerInteractEvent.EntityInteractSpecific event) { interact(event, event.getTarget()); }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void general(PlayerInteractEvent.EntityInteract event) { interact(event, event.getTarget()); }

    private static void interact(PlayerInteractEvent event, Entity target) {
        Player player = event.getEntity();
        // The QUEST_BOOK_WAND check comes before everything else, including BYPASS, and cancels
        // the event for any target.
        if (player.m_21120_(event.getHand()).m_150930_(ModItems.QUEST_BOOK_WAND.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // The event is cancelled for every hand, but authoring opens only for MAIN_HAND, or
            // for another hand when the m_21205_ check against the same wand fails.
            if (player instanceof ServerPlayer author && (event.getHand() == InteractionHand.MAIN_HAND || !player.m_21205_().m_150930_(ModItems.QUEST_BOOK_WAND.get()))) {
                DialogueAuthoring.open(author);
            }
            return;
        }
        // This guard ends routing for bypassed players, player targets, targets failing m_6084_,
        // NPC_WAND use, and the m_6144_/m_20310_(2) case on a DialogueNpc. Whether the NPC editor
        // actually opens is decided by the inner test.
        if (BYPASS.get().contains(player.m_20148_()) || target instanceof Player || !target.m_6084_() || player.m_21120_(event.getHand()).m_150930_(ModItems.NPC_WAND.get())
           || target instanceof DialogueNpc && player.m_6144_() && player.m_20310_(2)) {
            // The inner test excludes bypassed players and targets failing m_6084_. For example,
            // NPC_WAND used on a non-NPC returns here without cancelling, which leaves the event
            // to other handlers.
            if (!BYPASS.get().contains(player.m_20148_()) && target.m_6084_()
               && target instanceof DialogueNpc npc && (player.m_21120_(event.getHand()).m_150930_(ModItems.NPC_WAND.get()) || player.m_6144_() && player.m_20310_(2))) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                if (player instanceof ServerPlayer author) {
                    NpcEditor.open(author, npc);
                }
            }
            return;
        }
        if (player.m_21120_(event.getHand()).m_150930_(ModItems.DIALOGUE_WAND.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (player instanceof ServerPlayer author) {
                EntityDialogueEditor.open(author, target);
            }
            return;
        }
        // The wand branches above cancel on either side, but dialogue routing below runs only for
        // a ServerPlayer that fails the m_5833_ check.
        if (!(player instanceof ServerPlayer serverPlayer) || player.m_5833_()) {
            return;
        }
        String config = configuration(target);
        if (config.equals("[]")) {
            return;
        }
        long tick = serverPlayer.m_284548_().m_46467_();
        Click click = CLICKS.get(player.m_20148_());
        // Same player, same entity, and a tick difference of 0 or 1 is treated as a duplicate. If
        // a dialogue opened at tick 100, an event at 101 is cancelled and one at 102 routes again.
        // tick >= click.tick() ignores a stored tick that lies ahead of the current time.
        if (click != null && click.entity().equals(target.m_20148_()) && tick >= click.tick() && tick - click.tick() <= 1L) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        try {
            EntityDialogueBindings bindings = EntityDialogueBindings.parse(config);
            ConditionContext context = ConditionContext.forPlayer(serverPlayer);
            // openFirst tries bindings against the condition context, accepting only ids
            // registered in DialogueRegistry. Only when it reports an open is the click recorded
            // and the event cancelled, otherwise the normal interaction continues.
            if (bindings.openFirst(context, id -> DialogueRegistry.get(id) != null, id -> DialogueApi.open(serverPlayer, id, target))) {
                CLICKS.put(player.m_20148_(), new Click(target.m_20148_(), tick));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        } catch (RuntimeException error) {
            ShelsQuestBook.LOGGER.warn("实体 {} 的对话绑定无效：{}", target.m_20148_(), error.getMessage());
        }
    }

    public static boolean canInteract(ServerPlayer player, Entity target) {
        // The 64.0D threshold on m_20280_ matches the one NpcEditor.unavailable uses.
        return target != null && target != player && target.m_6084_() && player.m_6084_() && !player.m_5833_() && target.m_9236_() == player.m_9236_() && player.m_20280_(target) <= 64.0D;
    }

    /** 仅供服务端内部手动触发原版交互，期间跳过本类的对话路由。 */
    public static void vanilla(ServerPlayer player, Entity target) {
        if (!canInteract(player, target)) {
            return;
        }
        Set<UUID> bypass = BYPASS.get();
        // add returns false when the player is already present, so a nested call for the same
        // player returns instead of recursing.
        if (!bypass.add(player.m_20148_())) {
            return;
        }
        try {
            Vec3 eye = player.m_146892_();
            // The hit vector is made relative to the target's m_20182_. When the m_82371_ test
            // along the 8.0 look segment finds nothing, the fallback point adds half of m_20206_
            // vertically.
            Vec3 hit = target.m_20191_().m_82371_(eye, eye.m_82549_(player.m_20154_().m_82490_(8.0D)))
                .orElseGet(() -> target.m_20182_().m_82520_(0.0D, target.m_20206_() / 2.0D, 0.0D))
                .m_82546_(target.m_20182_());
            InteractionResult result = ForgeHooks.onInteractEntityAt(player, target, hit, InteractionHand.MAIN_HAND);
            // Forge returns null when no listener cancelled its event, so the target's own m_7111_
            // is asked next.
            if (result == null) {
                result = target.m_7111_(player, hit, InteractionHand.MAIN_HAND);
            }
            // When that result fails m_19077_, m_36157_ is tried with the main hand.
            if (!result.m_19077_()) {
                player.m_36157_(target, InteractionHand.MAIN_HAND);
            }
            player.f_36096_.m_38946_();
        } finally {
            // The player is removed even when an exception is thrown. Once the set is empty the
            // ThreadLocal value is discarded so the thread keeps no set.
            bypass.remove(player.m_20148_());
            if (bypass.isEmpty()) {
                BYPASS.remove();
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { CLICKS.remove(event.getEntity().m_20148_()); }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CLICKS.clear();
        // BYPASS.remove only affects the thread that delivers this event.
        BYPASS.remove();
    }

    /**
     * UUID of the entity whose dialogue opened, and the game time of that open.
     */
    private record Click(UUID entity, long tick) {}
}
