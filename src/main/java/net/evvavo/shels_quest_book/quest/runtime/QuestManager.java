/*
 * Runs the server side of quests for each player: it reads and changes the QuestProgress held in
 * the player's capability, then syncs the client, refreshes dialogue, queues notices and posts
 * QuestEvents on the Forge bus. Progress comes in two ways: pushed actions (kills, crafts, shop
 * purchases, advance) and sampling of objective values. Both build a map from objective id to new
 * value and pass it to update, which works out the side effects from the state before and after.
 * Two static maps keyed by player UUID guard re-entry, one for nested follow-up acceptance and one
 * for reward granting.
 */
package net.evvavo.shels_quest_book.quest.runtime;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.api.event.QuestEvent;
import net.evvavo.shels_quest_book.capability.currency.CurrencyManager;
import net.evvavo.shels_quest_book.capability.quest.QuestCapability;
import net.evvavo.shels_quest_book.condition.ConditionContext;
import net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CPlayerDataResetPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestClockPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestNoticePacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.network.server.S2CRewardNoticePacket;
import net.evvavo.shels_quest_book.quest.definition.QuestArea;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestDelay;
import net.evvavo.shels_quest_book.quest.item.QuestItemMatcher;
import net.evvavo.shels_quest_book.quest.item.QuestItemSubmission;
import net.evvavo.shels_quest_book.quest.notification.QuestNoticePolicy;
import net.evvavo.shels_quest_book.quest.notification.QuestNotices;
import net.evvavo.shels_quest_book.quest.objective.builtin.ShopPurchaseObjectiveType;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.quest.registry.QuestObjectiveTypes;
import net.evvavo.shels_quest_book.quest.registry.QuestRegistry;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;
import net.evvavo.shels_quest_book.quest.tracking.QuestTracking;

/**
 * 任务玩法逻辑入口，处理任务状态变化。
 */
public class QuestManager {
    /**
     * 当前正在批量接取后续任务的玩家，嵌套调用时只合并待接取列表。
     */
    private static final Map<UUID, Followups> ACCEPTING_FOLLOWUPS = new HashMap<>();

    /**
     * Follow-up quest ids for one player during an outer acceptAvailable run. The LinkedHashSet
     * keeps the order the ids were added, which is the order they are tried, and it merges
     * duplicates.
     */
    private static class Followups {
        final Set<String> pending = new LinkedHashSet<>();
        /**
         * Empty means no tracking switch has been asked for yet in this run.
         */
        String trackingTarget = "";

        /**
         * Tracking moves only when the completed quest is the one being tracked. That is the
         * target already chosen in this run, or else the player's selected quest. Example:
         * selected "a", completedQuest "a", trackAfterCompletion "b" gives "b". A nested call that
         * completes "b" with "c" then moves the target to "c", while one that completes "x" leaves
         * it at "b".
         */
        void add(List<String> ids, String completedQuest, String trackAfterCompletion, String selected) {
            String current = trackingTarget.isEmpty() ? selected : trackingTarget;
            if (!completedQuest.isEmpty() && !trackAfterCompletion.isEmpty() && completedQuest.equals(current)) {
                trackingTarget = trackAfterCompletion;
            }
            pending.addAll(ids);
        }
    }

    /**
     * Ids of quests whose rewards are being granted right now, per player. accept refuses these
     * ids and grantRewards ignores a second entry for the same id, so reward handlers cannot
     * recurse into the same quest.
     */
    private static final Map<UUID, Set<String>> GRANTING_REWARDS = new HashMap<>();

    private QuestManager() {
    }

    public static QuestProgress get(ServerPlayer player) {
        // Every method here goes through this, so a player without the capability causes an
        // IllegalStateException instead of a null.
        return player.getCapability(QuestCapability.CAPABILITY).orElseThrow(() -> new IllegalStateException("玩家缺少任务 Capability"));
    }

    /**
     * The reset packet is sent before the sync, so the client clears its old state before it
     * receives the fresh quest list.
     */
    public static void resetPlayerData(ServerPlayer player) {
        DialogueManager.reset(player);
        get(player).clear();
        ACCEPTING_FOLLOWUPS.remove(player.m_20148_());
        QuestNotices.clear(player);
        QuestTracking.reset(player);
        QuestNetworkHandler.sendToClientPlayer(player, new S2CPlayerDataResetPacket());
        sync(player,false);
    }

    public static boolean accept(ServerPlayer player, String id) {
        QuestDefinition quest = QuestRegistry.get(id);
        // Unknown ids fail, and so does a quest that is in the middle of granting its rewards.
        if (quest == null || GRANTING_REWARDS.getOrDefault(player.m_20148_(), Set.of()).contains(id)) return false;
        // The API veto is checked before QuestProgress.accept, so a vetoed quest's stored state is
        // never changed.
        if (!QuestApi.allowsAccept(player, quest) || !get(player).accept(quest)) return false;
        // Sets the baselines for since-acceptance statistics before any sampling, so totals built
        // up before acceptance do not count.
        primeSamples(player, quest);
        sync(player,false);
        if (quest.autoTrack()) QuestTracking.track(player, quest.id());
        QuestNetworkHandler.sendToClientPlayer(player, new S2CQuestNoticePacket(quest.id(),
                quest.text("title"), Component.m_237115_("quest.shels_quest_book.toast_accepted"), false,
                QuestApi.notificationIcon(quest)));
        MinecraftForge.EVENT_BUS.post(new QuestEvent.Accepted(player, quest));
        DialogueManager.refresh(player);
        // Samples right away, so objectives that are already met show progress without waiting for
        // the next sampling pass.
        sample(player);
        return true;
    }

    /**
     * The deadline is built from the system clock and the world's day and game times. The quest is
     * not accepted here; processScheduledAcceptances does that once the deadline is reached.
     */
    public static boolean scheduleAccept(ServerPlayer player, String id, QuestDelay delay) {
        QuestDefinition quest = QuestRegistry.get(id);
        if (quest == null) return false;
        ServerLevel world = player.f_8924_.m_129783_();
        QuestDelay.Deadline deadline = delay.deadline(
                Clock.systemDefaultZone(), world.m_46468_(), world.m_46467_());
        return get(player).scheduleAccept(quest, deadline);
    }

    /**
     * The clock and both world times are read once, so every entry in one call is checked against
     * the same moment.
     */
    public static void processScheduledAcceptances(ServerPlayer player) {
        var progress = get(player);
        var pending = progress.scheduledAcceptances();
        if (pending.isEmpty()) return;
        var world = player.f_8924_.m_129783_();
        Clock clock = Clock.systemDefaultZone();
        long dayTime = world.m_46468_();
        long gameTime = world.m_46467_();
        for (var entry : pending.entrySet()) {
            String id = entry.getKey();
            QuestDelay.Deadline deadline = entry.getValue();
            // A reference comparison. It skips an entry whose stored deadline is no longer this
            // exact object, for example one replaced or removed by an acceptance earlier in this
            // loop.
            if (progress.scheduledAcceptance(id) != deadline) continue;
            QuestDefinition quest = QuestRegistry.get(id);
            // Drops the schedule for quests that are no longer registered or can no longer be
            // scheduled.
            if (quest == null || !progress.canScheduleAccept(quest)) {
                progress.cancelScheduledAcceptance(id);
            } else if (deadline.reached(clock, dayTime, gameTime)
                    && progress.status(quest) == QuestProgress.Status.AVAILABLE) {
                // Runs only when the deadline has passed and the quest is AVAILABLE. Otherwise the
                // entry stays for a later call.
                accept(player, id);
            }
        }
    }

    /**
     * Applies an admin status change through progress.administer, passing the whole registry. It
     * then posts the events for that transition by comparing status and stage before and after.
     * Unlike update, it grants no rewards.
     */
    public static boolean administer(ServerPlayer player, QuestDefinition quest,
            QuestProgress.Status desired) {
        var progress = get(player);
        var previous = progress.status(quest);
        int previousStage = progress.stageIndex(quest);
        if (!progress.administer(quest, desired, QuestRegistry.all())) return false;
        var status = progress.status(quest);
        // Moving into ACTIVE from any other status counts as acceptance. Baselines are set before
        // the sync so the first packet shows counts that start from zero.
        if (status == QuestProgress.Status.ACTIVE && previous != QuestProgress.Status.ACTIVE) {
            primeSamples(player, quest);
        }
        sync(player, false);
        DialogueManager.refresh(player);
        if (status == QuestProgress.Status.ACTIVE && previous != QuestProgress.Status.ACTIVE) {
            if (quest.autoTrack()) QuestTracking.track(player, quest.id());
            MinecraftForge.EVENT_BUS.post(new QuestEvent.Accepted(player, quest));
        }
        // Example: READY to COMPLETED posts Completed but not GoalsReached. A notice is queued
        // whenever the new status is READY or COMPLETED, even if the status did not change.
        if (status == QuestProgress.Status.READY || status == QuestProgress.Status.COMPLETED) {
            if (previousStage != progress.stageIndex(quest)) MinecraftForge.EVENT_BUS.post(
                    new QuestEvent.StageChanged(player, quest, previousStage, progress.stageIndex(quest)));
            if (previous != QuestProgress.Status.READY && previous != QuestProgress.Status.COMPLETED) {
                MinecraftForge.EVENT_BUS.post(new QuestEvent.GoalsReached(player, quest));
            }
            if (status == QuestProgress.Status.COMPLETED && previous != QuestProgress.Status.COMPLETED) {
                MinecraftForge.EVENT_BUS.post(new QuestEvent.Completed(player, quest));
            }
            QuestNotices.enqueue(player, quest,
                    status == QuestProgress.Status.COMPLETED ? "toast_completed" : "toast_ready");
        }
        return true;
    }

    public static boolean forceComplete(ServerPlayer player, QuestDefinition quest) {
        // Goes through update, so rewards, notices and events follow the forced completion the
        // same way as any other change.
        return update(player, quest, () -> get(player).forceComplete(quest));
    }

    public static void recordKill(ServerPlayer player, String entityType) {
        // Only objectives without a kill area match here, because a bare entity type has no
        // position to check.
        advance(player, "kill", entityType, 1, objective -> objective.killArea() == null);
    }

    public static void recordKill(ServerPlayer player, LivingEntity victim) {
        recordKill(player, victim, player.m_21205_());
    }

    public static void recordKill(ServerPlayer player, LivingEntity victim, ItemStack weapon) {
        // The victim's registry id is the target. An objective with a kill area needs the victim's
        // dimension id and coordinates to lie inside that area. The weapon becomes the action item
        // for the objective's conditions.
        String type = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()).toString();
        advance(player, "kill", type, 1, objective -> {
            QuestArea area = objective.killArea();
            return area == null || area.contains(victim.m_9236_().m_46472_().m_135782_().toString(),
                    victim.m_20185_(), victim.m_20186_(), victim.m_20189_());
        }, ConditionContext.forPlayer(player).withActionItem(weapon));
    }

    public static void advance(ServerPlayer player, String type, String target, int amount) {
        advance(player, type, target, amount, objective -> true);
    }

    public static void advance(ServerPlayer player, String type, String target, int amount,
            ItemStack usedItem) {
        advance(player, type, target, amount, objective -> true,
                ConditionContext.forPlayer(player).withActionItem(usedItem));
    }

    public static void recordCraft(ServerPlayer player, ItemStack crafted) {
        // Empty stacks are ignored. The amount is the stack count, and the objective must also
        // match the crafted stack itself, not only its item id.
        if (crafted.m_41619_()) return;
        String target = ForgeRegistries.ITEMS.getKey(crafted.m_41720_()).toString();
        advance(player, "craft_item", target, crafted.m_41613_(),
                objective -> new QuestItemMatcher(objective).matches(crafted));
    }

    public static void recordShopPurchase(ServerPlayer player, String shop, String product, int quantity) {
        var progress = get(player);
        // The candidate list is cut down at the start to quests whose objectives can update. The
        // shop is the target, and the product is compared by the predicate.
        var active = QuestRegistry.all().stream()
                .filter(progress::canUpdateObjectives).toList();
        advance(player, "shels_quest_book:shop_purchase", shop, quantity,
                objective -> ShopPurchaseObjectiveType.product(objective).equals(product),
                ConditionContext.forPlayer(player), active);
    }

    private static void advance(ServerPlayer player, String type, String target, int amount,
            Predicate<QuestDefinition.Objective> matches) {
        advance(player, type, target, amount, matches, ConditionContext.forPlayer(player));
    }

    private static void advance(ServerPlayer player, String type, String target, int amount,
            Predicate<QuestDefinition.Objective> matches, ConditionContext context) {
        advance(player, type, target, amount, matches, context, QuestRegistry.all());
    }

    private static void advance(ServerPlayer player, String type, String target, int amount,
            Predicate<QuestDefinition.Objective> matches, ConditionContext context,
            List<QuestDefinition> candidates) {
        // An amount of zero or less never changes progress.
        if (amount <= 0) return;
        for (var quest : candidates) {
            if (!get(player).canUpdateObjectives(quest)) continue;
            // Starts from a fresh sample of the sampled objectives, so a pushed action also
            // refreshes them in the same update.
            var updates = sampledObjectives(player, quest);
            for (var objective : get(player).currentObjectives(quest)) {
                // Submission objectives are skipped because sampleSubmissions works them out from
                // the inventory. The type, the target, the extra predicate and the conditions must
                // all pass.
                if (!objective.requiresSubmission() && objective.type().equals(QuestDefinition.typeId(type))
                        && QuestObjectiveTypes.matchesTarget(objective, target)
                        && matches.test(objective) && QuestObjectiveConditions.allows(context, objective)) {
                    // The sum is done as a long and capped at count before the cast, so it cannot
                    // overflow. Example: count 10, stored 8, amount 5 gives 10. This overwrites
                    // any sampled value for the same objective.
                    updates.put(objective.id(), (int) Math.min(objective.count(),
                            (long) get(player).progress(quest, objective) + amount));
                }
            }
            // Submissions are evaluated after the pushed values are in the map, so an objective
            // filled by this action already counts as met.
            sampleSubmissions(player, quest, updates);
            update(player, quest, () -> get(player).setProgress(quest, updates));
        }
    }

    /**
     * Returns false for an unknown quest or an objective that is not among the current ones. When
     * conditions block the objective, the value can only lower progress: with stored 4, value 7
     * gives 4 and value 2 gives 2.
     */
    public static boolean setProgress(ServerPlayer player, String questId, String objectiveId,
            int value) {
        QuestDefinition quest = QuestRegistry.get(questId);
        if (quest == null) return false;
        QuestDefinition.Objective objective = get(player).currentObjectives(quest).stream()
                .filter(candidate -> candidate.id().equals(objectiveId)).findFirst().orElse(null);
        if (objective == null) return false;
        var updates = sampledObjectives(player, quest);
        // Submission objectives ignore the value; they are re-evaluated from the inventory below.
        if (!objective.requiresSubmission()) {
            updates.put(objectiveId, QuestObjectiveConditions.allows(player, objective) ? value
                    : Math.min(value, get(player).progress(quest, objective)));
        }
        sampleSubmissions(player, quest, updates);
        return update(player, quest, () -> get(player).setProgress(quest, updates));
    }

    public static void sample(ServerPlayer player) {
        sample(player, false);
    }

    public static void sampleConditional(ServerPlayer player) {
        sample(player, true);
    }

    private static void sample(ServerPlayer player, boolean conditionalOnly) {
        for (QuestDefinition quest : QuestRegistry.all()) {
            if (!get(player).canUpdateObjectives(quest)) continue;
            // In conditional-only mode, a quest is skipped when all of its current objectives
            // report unconditional conditions.
            if (conditionalOnly && get(player).currentObjectives(quest).stream()
                    .allMatch(objective -> objective.conditions().unconditional())) continue;
            var updates = sampled(player, quest);
            update(player, quest, () -> get(player).setProgress(quest, updates));
        }
    }

    /**
     * 刚接取的进行中任务不把历史累计值算作本次完成。
     */
    private static void primeSamples(ServerPlayer player, QuestDefinition quest) {
        // Records the current raw value as the baseline through sampleDelta with allowed set to
        // false. An objective whose sample is null gets no baseline here.
        for (var objective : get(player).currentObjectives(quest)) {
            if (objective.countsStatisticSinceAcceptance()) {
                var raw = QuestObjectiveTypes.sample(player, objective);
                if (raw != null) get(player).sampleDelta(quest, objective, raw, false);
            }
        }
    }

    /**
     * 先采样普通目标，再评估需要提交物品的目标。
     */
    private static Map<String, Integer> sampled(ServerPlayer player, QuestDefinition quest) {
        Map<String, Integer> values = sampledObjectives(player, quest);
        sampleSubmissions(player, quest, values);
        return values;
    }

    private static Map<String, Integer> sampledObjectives(ServerPlayer player, QuestDefinition quest) {
        // Samples the objectives of the player's current view of the quest, not the full
        // definition.
        quest = get(player).currentView(quest);
        Map<String, Integer> values = new HashMap<>();
        // Once READY, only optional objectives are still sampled, so required values stay as they
        // are. Submission objectives are never sampled here.
        boolean ready = get(player).status(quest) == QuestProgress.Status.READY;
        for (var objective : quest.objectives()) {
            if (objective.requiresSubmission() || ready && !objective.optional()) continue;
            try {
                var raw = QuestObjectiveTypes.sample(player, objective);
                // A null sample leaves the objective out of the map.
                if (raw == null) continue;
                boolean allowed = QuestObjectiveConditions.allows(player, objective);
                int previous = get(player).progress(quest, objective);
                int value;
                // Statistics that count since acceptance go through sampleDelta. For other
                // objectives, blocked conditions can only hold or lower the value: raw 9 with
                // previous 5 gives 5.
                if (objective.countsStatisticSinceAcceptance()) {
                    value = get(player).sampleDelta(quest, objective, raw, allowed);
                } else {
                    value = allowed ? raw : Math.min(raw, previous);
                }
                // 区域目标的进度不回退
                if (objective.type().equals(QuestDefinition.typeId("visit_area"))) {
                    value = Math.max(value, get(player).progress(quest, objective));
                }
                values.put(objective.id(), value);
            } catch (RuntimeException error) {
                // 单个目标采样失败只记录日志，不影响其他目标
                ShelsQuestBook.LOGGER.error("玩家 {} 的任务 {} 目标 {} 采样失败",
                        player.m_20148_(), quest.id(), objective.id(), error);
            }
        }
        return values;
    }

    private static void sampleSubmissions(ServerPlayer player, QuestDefinition quest,
            Map<String, Integer> values) {
        QuestDefinition current = get(player).currentView(quest);
        if (current.hasSubmissions()) {
            // The "already met" predicate prefers a value already in the map over stored progress,
            // so values from this pass count. The evaluated submission progress then overwrites
            // those entries.
            values.putAll(QuestItemSubmission.evaluate(current, QuestItemSubmission.snapshot(player),
                    objective -> QuestObjectiveConditions.allows(player, objective),
                    objective -> values.getOrDefault(objective.id(), get(player).progress(quest, objective))
                            >= objective.count()).progress());
        }
    }

    /**
     * Runs one change and reacts to it. It takes status, stage and every objective count before
     * the change, applies the mutation, settles automatic completion, and then, only if something
     * changed, grants rewards, syncs and posts events from the difference.
     */
    private static boolean update(ServerPlayer player, QuestDefinition quest,
            BooleanSupplier mutation) {
        var progress = get(player);
        var previous = progress.status(quest);
        int previousStage = progress.stageIndex(quest);
        // The snapshot covers every objective in the definition, not only the current stage, so
        // the before and after maps always have the same keys.
        Map<String, Integer> before = new HashMap<>();
        quest.objectives().forEach(objective -> before.put(objective.id(),
                progress.progress(quest, objective)));
        boolean mutated = mutation.getAsBoolean();
        // 自动完成的阶段在未切换阶段且已就绪时立即结算；结算失败则重新采样
        if (progress.stageIndex(quest) == previousStage && quest.completionAt(previousStage)
                == QuestDefinition.CompletionMode.AUTO && progress.status(quest) == QuestProgress.Status.READY) {
            if (settle(player, quest, QuestDefinition.CompletionMode.AUTO)) {
                mutated = true;
            } else {
                mutated |= progress.setProgress(quest, sampled(player, quest));
            }
        }
        // No mutation and no settlement means no sync, notice or event.
        if (!mutated) return false;
        Map<String, Integer> after = new HashMap<>();
        quest.objectives().forEach(objective -> after.put(objective.id(),
                progress.progress(quest, objective)));
        var status = progress.status(quest);
        int currentStage = progress.stageIndex(quest);
        // 进入新阶段后为统计类目标重新记录基准
        if (previousStage != currentStage && status == QuestProgress.Status.ACTIVE) {
            primeSamples(player, quest);
        }
        // Rewards are granted before the sync, so the packet already reflects the claimed rewards
        // and completion data.
        if (status == QuestProgress.Status.COMPLETED) grantRewards(player, quest);
        sync(player, false);
        DialogueManager.refresh(player);
        String title = QuestNoticePolicy.update(quest, previous, status, before, after,
                previousStage, currentStage);
        // An empty title from the notice policy means no notice for this change.
        if (!title.isEmpty()) {
            QuestNotices.enqueue(player, quest, title);
        }
        for (var objective : quest.objectives()) {
            int oldValue = before.get(objective.id());
            int newValue = after.get(objective.id());
            if (oldValue == newValue) continue;
            MinecraftForge.EVENT_BUS.post(new QuestEvent.ProgressChanged(
                    player, quest, objective, oldValue, newValue));
            // Posted only when the count crosses the target upward. Example: count 5, moving 4 to
            // 6 posts it, while 6 to 7 does not.
            if (oldValue < objective.count() && newValue >= objective.count()) {
                MinecraftForge.EVENT_BUS.post(new QuestEvent.ObjectiveReached(
                        player, quest, objective));
            }
        }
        if (previousStage != currentStage) {
            MinecraftForge.EVENT_BUS.post(new QuestEvent.StageChanged(
                    player, quest, previousStage, currentStage));
        }
        // Only the last stage counts. With 3 stages, currentStage 2 leaving ACTIVE posts
        // GoalsReached.
        if (currentStage + 1 == quest.stageCount()
                && previous == QuestProgress.Status.ACTIVE
                && status != QuestProgress.Status.ACTIVE) {
            MinecraftForge.EVENT_BUS.post(new QuestEvent.GoalsReached(player, quest));
        }
        if (previous != QuestProgress.Status.COMPLETED
                && status == QuestProgress.Status.COMPLETED) {
            MinecraftForge.EVENT_BUS.post(new QuestEvent.Completed(player, quest));
        }
        return true;
    }

    /**
     * 仅在最终阶段已就绪且完成方式匹配时确认完成。
     */
    public static boolean confirm(ServerPlayer player, String id, QuestDefinition.CompletionMode source) {
        QuestDefinition quest = QuestRegistry.get(id);
        // Completes only when the quest is READY, on its last stage, and its completion mode
        // equals the source.
        if (quest == null || get(player).status(quest) != QuestProgress.Status.READY
                || get(player).stageIndex(quest) + 1 != quest.stageCount()
                || quest.completion() != source) return false;
        // If settling fails, progress is re-sampled and synced so the client shows the real
        // submission counts, and the player gets a message.
        if (!settle(player, quest, source)) {
            get(player).setProgress(quest, sampled(player, quest));
            sync(player, false);
            DialogueManager.refresh(player);
            player.m_5661_(Component.m_237115_(
                    "quest.shels_quest_book.submission_missing"), true);
            return false;
        }
        // changed grants rewards and queues the notice but posts no event, so Completed is posted
        // here.
        changed(player, quest);
        MinecraftForge.EVENT_BUS.post(new QuestEvent.Completed(player, quest));
        return true;
    }

    /**
     * 接受列表中当前可接取的任务。
     */
    public static void acceptAvailable(ServerPlayer player, List<String> ids) {
        acceptAvailable(player, ids, "", "");
    }

    public static void acceptAvailable(ServerPlayer player, List<String> ids,
            String completedQuest, String trackAfterCompletion) {
        // Only the outermost call owns the Followups entry. Nested calls, for example from event
        // handlers during accept, just add their ids and return.
        var followups = ACCEPTING_FOLLOWUPS.get(player.m_20148_());
        if (followups != null) {
            followups.add(ids, completedQuest, trackAfterCompletion, get(player).trackedQuest());
            return;
        }

        followups = new Followups();
        followups.add(ids, completedQuest, trackAfterCompletion, get(player).trackedQuest());
        ACCEPTING_FOLLOWUPS.put(player.m_20148_(), followups);
        try {
            Set<String> accepted = new HashSet<>();
            boolean progressed;
            do { // 嵌套调用会追加待接取任务，因此反复尝试直到没有新任务被接受
                progressed = false;
                // Each pass iterates over a copy, so ids added by nested calls do not disturb the
                // loop; they are picked up on the next pass. Example: accepting "a" adds "b", the
                // second pass accepts "b", and the third pass accepts nothing and ends.
                for (var id : List.copyOf(followups.pending)) {
                    if (accepted.contains(id)) continue;
                    QuestDefinition q = QuestRegistry.get(id);
                    if (q != null && get(player).status(q) == QuestProgress.Status.AVAILABLE) {
                        if (accept(player, id)) {
                            accepted.add(id);
                            progressed = true;
                        }
                    }
                }
            } while (progressed);
            // Tracking is applied once, after all acceptances, so it overrides any auto-track done
            // by accept.
            if (!followups.trackingTarget.isEmpty()) {
                QuestTracking.track(player, followups.trackingTarget);
            }
        } finally {
            // Removing the entry in finally means an exception cannot leave the player stuck in
            // merge mode.
            ACCEPTING_FOLLOWUPS.remove(player.m_20148_());
        }
    }

    /**
     * Returns false when the quest is not READY or its current view uses another completion mode.
     */
    private static boolean settle(ServerPlayer player, QuestDefinition quest,
            QuestDefinition.CompletionMode mode) {
        var progress = get(player);
        var current = progress.currentView(quest);
        if (progress.status(quest) != QuestProgress.Status.READY || current.completion() != mode) return false;
        Map<Integer, Integer> withdrawals = Map.of();
        if (current.hasSubmissions()) {
            var evaluation = QuestItemSubmission.evaluate(current, QuestItemSubmission.snapshot(player),
                    objective -> QuestObjectiveConditions.allows(player, objective),
                    objective -> progress.progress(quest, objective) >= objective.count());
            // An absent withdrawal plan means the inventory cannot cover the submissions.
            if (evaluation.withdrawals().isEmpty()) return false;
            // The evaluated progress is stored before confirm; if confirm then fails, that
            // progress stays but no items are taken.
            progress.setProgress(quest, evaluation.progress());
            withdrawals = evaluation.withdrawals().get();
        }
        if (!progress.confirm(quest, mode)) return false;
        if (!withdrawals.isEmpty()) {
            // Items are taken only after confirm succeeds.
            QuestItemSubmission.consume(player, withdrawals);
            // 扣除物品后同步玩家背包与当前打开的容器
            player.f_36095_.m_38946_();
            if (player.f_36096_ != player.f_36095_) player.f_36096_.m_38946_();
        }
        return true;
    }

    private static void changed(ServerPlayer player, QuestDefinition quest) {
        // Rewards come before sync, so the client sees them claimed. The notice is picked from the
        // status after granting.
        if (get(player).status(quest) == QuestProgress.Status.COMPLETED) grantRewards(player, quest);
        sync(player, false);
        DialogueManager.refresh(player);
        boolean completed = get(player).status(quest) == QuestProgress.Status.COMPLETED;
        QuestNotices.enqueue(player, quest, completed ? "toast_completed" : "toast_ready");
    }

    private static void grantRewards(ServerPlayer player, QuestDefinition quest) {
        // The first entry for a quest id claims the guard. A nested entry for the same id returns
        // at once.
        Set<String> granting = GRANTING_REWARDS.computeIfAbsent(player.m_20148_(), id -> new HashSet<>());
        if (!granting.add(quest.id())) return;
        try {
            get(player).completed(quest, Clock.systemDefaultZone(), player.m_20194_().m_129783_().m_46468_());
            boolean first = get(player).markFirstCompletion(quest.id());
            // First-completion rewards go first, then the regular pool.
            if (first) grantRewards(player, quest, quest.firstRewards(), true);
            grantRewards(player, quest, quest.rewards(), false);
        } finally {
            granting.remove(quest.id());
            // The player's entry is dropped once no quest is granting, so the map does not keep
            // idle players.
            if (granting.isEmpty()) GRANTING_REWARDS.remove(player.m_20148_());
        }
    }

    /**
     * 先解析奖励再逐个发放，单个奖励失败不影响其余奖励。
     */
    private static void grantRewards(ServerPlayer player, QuestDefinition quest,
            List<QuestDefinition.Reward> pool, boolean first) {
        var rewards = new ArrayList<QuestDefinition.Reward>();
        var granted = new ArrayList<QuestDefinition.Reward>();
        for (var reward : pool) {
            // First-completion rewards skip claimReward. A regular reward is resolved only when
            // claimReward returns true. A resolve failure is logged and skips just that reward.
            if (first || get(player).claimReward(quest.id(), reward.id())) {
                try {
                    rewards.addAll(QuestRewardTypes.resolve(new QuestRewardTypes.Context(
                            player, quest, reward)));
                } catch (RuntimeException error) {
                    ShelsQuestBook.LOGGER.error("玩家 {} 的任务 {} 奖励 {} 发放失败，请管理员检查",
                                player.m_20148_(), quest.id(), reward.id(), error);
                }
            }
        }
        // A grant that throws is logged, left out of the notice list and gets no event. A failing
        // event handler does not undo the grant.
        for (var reward : rewards) {
            try {
                QuestRewardTypes.grant(new QuestRewardTypes.Context(player, quest, reward));
                granted.add(reward);
            } catch (RuntimeException error) {
                ShelsQuestBook.LOGGER.error("玩家 {} 的任务 {} 奖励 {} 发放失败，请管理员检查",
                        player.m_20148_(), quest.id(), reward.id(), error);
                continue;
            }
            try {
                MinecraftForge.EVENT_BUS.post(new QuestEvent.RewardGranted(player, quest, reward));
            } catch (RuntimeException error) {
                ShelsQuestBook.LOGGER.error("任务 {} 的奖励 {} 发放事件处理失败",
                        quest.id(), reward.id(), error);
            }
        }
        // Notices are sent in chunks of 64 rewards: 130 granted rewards become packets of 64, 64
        // and 2.
        for (int start = 0; start < granted.size(); start += 64) {
            QuestNetworkHandler.sendToClientPlayer(player, new S2CRewardNoticePacket(first,
                    granted.subList(start, Math.min(start + 64,
                            granted.size()))));
        }
    }

    /**
     * Gives every registered quest a chance to reset its repeat state at the current clock and day
     * time. Dialogue is refreshed only when something changed; nothing is synced here.
     */
    public static boolean refreshRepeats(ServerPlayer player) {
        boolean changed = false;
        Clock clock = Clock.systemDefaultZone();
        long dayTime = player.m_20194_().m_129783_().m_46468_();
        for (QuestDefinition quest : QuestRegistry.all()) {
            changed |= get(player).refreshRepeat(quest, clock, dayTime);
        }
        if (changed) DialogueManager.refresh(player);
        return changed;
    }

    public static void sync(ServerPlayer player, boolean openPanel) {
        // Currency is synced first, then the quest packet.
        CurrencyManager.sync(player);
        var progress = get(player);
        // 已追踪的任务不存在时清除追踪
        String tracked = progress.trackedQuest();
        // A tracked id that is no longer registered is cleared before sending, so the packet never
        // names a missing quest.
        if (tracked != null && !tracked.isEmpty() && QuestRegistry.get(tracked) == null) {
            progress.trackQuest("");
        }
        QuestNetworkHandler.sendToClientPlayer(player,
                new S2CQuestProgressPacket(openPanel, entries(player), progress.trackedQuest()));
    }

    public static void syncClock(ServerPlayer player) {
        // Sends only the world's day time, for clients that need the clock without a full progress
        // packet.
        QuestNetworkHandler.sendToClientPlayer(player,
                new S2CQuestClockPacket(player.f_8924_.m_129783_().m_46468_()));
    }

    public static List<S2CQuestProgressPacket.Entry> entries(ServerPlayer player) {
        return entries(player, false);
    }

    /**
     * Builds one entry for each registered quest, with counts for all of its objectives. The
     * non-admin view shows an AVAILABLE quest that the API vetoes as LOCKED.
     */
    public static List<S2CQuestProgressPacket.Entry> entries(ServerPlayer player, boolean administrative) {
        var progress = get(player);
        long dayTime = player.f_8924_.m_129783_().m_46468_();
        Clock clock = Clock.systemDefaultZone();
        return QuestRegistry.all().stream().map(quest -> {
            Map<String, Integer> counts = new HashMap<>();
            quest.objectives().forEach(objective -> counts.put(objective.id(),
                    progress.progress(quest, objective)));
            var status = progress.status(quest);
            if (!administrative && status == QuestProgress.Status.AVAILABLE
                    && !QuestApi.allowsAccept(player, quest)) {
                status = QuestProgress.Status.LOCKED;
            }
            // The entry carries the stage, the first-completion flag, the repeat time left and the
            // day time used to work it out.
            return new S2CQuestProgressPacket.Entry(quest, status, counts,
                    progress.stageIndex(quest), progress.firstCompleted(quest.id()),
                    progress.resetRemaining(quest, clock, dayTime), dayTime);
        }).toList();
    }
}
