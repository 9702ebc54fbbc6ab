package net.evvavo.shels_quest_book.api;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.quest.command.QuestAdmin;
import net.evvavo.shels_quest_book.quest.definition.Quest;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestDelay;
import net.evvavo.shels_quest_book.quest.definition.QuestNotificationIcon;
import net.evvavo.shels_quest_book.quest.objective.QuestObjectiveType;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.quest.registry.QuestCategories;
import net.evvavo.shels_quest_book.quest.registry.QuestObjectiveTypes;
import net.evvavo.shels_quest_book.quest.registry.QuestRegistry;
import net.evvavo.shels_quest_book.quest.registry.QuestRewardTypes;
import net.evvavo.shels_quest_book.quest.reward.QuestRewardType;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;
import net.evvavo.shels_quest_book.quest.tracking.QuestTracking;

/** Quest, progress, journal, and admin access. */
public class QuestApi {
    /**
     * Concurrent maps, so icons and rules may be registered from any thread.
     */
    private static final Map<String, ResourceLocation> ICONS = new ConcurrentHashMap<>();
    private static final Map<String, BiPredicate<ServerPlayer, QuestDefinition>> ACCEPTANCE = new ConcurrentHashMap<>();
    private QuestApi() {}

    /** Registers a quest. */
    public static void register(Quest quest) {
        QuestRegistry.register(quest);
    }

    /** Registers an external quest category. */
    public static void registerQuestCategory(QuestCategory category) { QuestCategories.register(category); }

    /** Returns registered quest categories. */
    public static List<QuestCategory> questCategories() { return QuestCategories.all(); }


    /** Adds an acceptance rule. */
    public static void registerAcceptanceRule(String id, BiPredicate<ServerPlayer, QuestDefinition> rule) {
        Condition.requireId(id);
        // putIfAbsent makes the duplicate check and the insert one atomic step. A second rule for
        // the same id throws and keeps the first. A null rule throws before anything is stored.
        if (ACCEPTANCE.putIfAbsent(id, Objects.requireNonNull(rule)) != null) {
            throw new IllegalArgumentException("任务接取条件重复：" + id);
        }
    }

    /** Checks runtime acceptance rules. */
    public static boolean allowsAccept(ServerPlayer player, QuestDefinition quest) {
        // Rules are looked up by quest id, so a rule only applies if it was registered under
        // exactly that quest's id. A quest with no rule is always allowed.
        BiPredicate<ServerPlayer, QuestDefinition> rule = ACCEPTANCE.get(quest.id());
        return rule == null || rule.test(player, quest);
    }

    /** Renews a repeatable quest. */
    public static boolean renew(ServerPlayer player, String questId, long baseline) {
        QuestDefinition quest = definition(questId);
        // Unknown quests and refused renewals return false without syncing.
        if (quest == null || !progress(player).renew(quest, baseline)) return false;
        // Only after a successful renewal: the snapshot is synced first, then the open dialogue is
        // refreshed.
        sync(player); DialogueApi.refresh(player); return true;
    }

    /** Registers quest objective type. */
    public static void registerObjectiveType(String id, QuestObjectiveType type) { QuestObjectiveTypes.register(id, type); }

    /** Registers quest reward type. */
    public static void registerRewardType(String id, QuestRewardType type) { QuestRewardTypes.register(id, type); }

    /** Advances quest progress. */
    public static void advance(ServerPlayer player, String type, String target, int amount) {
        QuestManager.advance(player, type, target, amount);
    }

    /** Records a dialogue completion. */
    public static void recordDialogue(ServerPlayer player, String dialogueId) {
        // A dialogue completion counts as one step of the "dialogue" objective type, with the
        // dialogue id as target.
        advance(player, "dialogue", dialogueId, 1);
    }

    /** Sets a progress objective. */
    public static boolean setObjectiveProgress(ServerPlayer player, String questId, String objectiveId, int value) {
        return QuestManager.setProgress(player, questId, objectiveId, value);
    }

    /** Returns all registered quests. */
    public static List<QuestDefinition> quests() {
        return QuestRegistry.all();
    }

    /** Returns one quest definition. */
    public static QuestDefinition definition(String id) {
        return QuestRegistry.get(id);
    }

    /** Returns a player's quest progress. */
    public static QuestProgress progress(ServerPlayer player) {
        return QuestManager.get(player);
    }

    /** Returns active stage id. */
    public static String stage(ServerPlayer player, String questId) {
        QuestDefinition quest = definition(questId);
        // An unknown quest gives an empty string, not null.
        return quest == null ? "" : progress(player).stageId(quest);
    }

    /** Accepts a quest. */
    public static boolean accept(ServerPlayer player, String id) {
        return QuestManager.accept(player, id);
    }

    /** Schedules delayed quest acceptance. */
    public static boolean scheduleAccept(ServerPlayer player, String id, QuestDelay delay) {
        return QuestManager.scheduleAccept(player, id, delay);
    }

    /** Confirms quest completion with the given mode. */
    public static boolean confirm(ServerPlayer player, String id, QuestDefinition.CompletionMode mode) {
        return QuestManager.confirm(player, id, mode);
    }

    /** Opens the quest book for a player. */
    public static void openJournal(ServerPlayer player) {
        // Uses the same sync as sync(player), but with true instead of false.
        QuestManager.sync(player, true);
    }

    /** Tracks a quest. */
    public static boolean track(ServerPlayer player, String id) {
        return QuestTracking.track(player, id);
    }

    /** Stops quest tracking. */
    public static void stopTracking(ServerPlayer player) {
        QuestTracking.clearSelection(player);
    }

    /** Synchronizes quest snapshots to one player. */
    public static void sync(ServerPlayer player) {
        QuestManager.sync(player, false);
    }


    /** Opens the quest editor. */
    public static void openAdmin(ServerPlayer operator) {
        QuestAdmin.open(operator);
    }

    /** Sets the notification icon for a namespace. */
    public static void setNotificationIcon(String namespace, ResourceLocation item) {
        // A later call for the same namespace replaces the earlier icon.
        ICONS.put(namespace, item);
    }

    /**
     * Returns the icon used by completed-task notifications, falling back to the
     * notification icon registered by the quest namespace.
     */
    public static QuestNotificationIcon notificationIcon(QuestDefinition quest) {
        // A quest's own icon wins. Only when it is null is the namespace item icon used.
        return quest.notificationIcon() == null
                ? QuestNotificationIcon.item(notificationIcon(quest.id()))
                : quest.notificationIcon();
    }

    /** Returns the item icon used by completion notifications for a quest id's namespace. */
    public static ResourceLocation notificationIcon(String questId) {
        int separator = questId.indexOf(':');
        // The namespace is the text before the first colon, for example "mymod:intro" gives
        // "mymod" and "a:b:c" gives "a". An id without a colon maps to the empty namespace.
        String namespace = separator < 0 ? "" : questId.substring(0, separator);
        // Namespaces with no registered icon fall back to minecraft:book.
        return ICONS.getOrDefault(namespace, ResourceLocation.parse("minecraft:book"));
    }
}
