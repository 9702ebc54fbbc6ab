/*
 * Carries everything a condition test can read: the player's quest progress, the list of known
 * quests and a rule for whether a quest may be accepted. It can also hold the server player and an
 * item tied to the triggering action. The shorter constructors fill the rule with accept-all and
 * leave the player and item null, so conditions that read the player must cope with its absence.
 * forPlayer builds the full context from QuestApi, and withActionItem derives a copy with an item
 * attached.
 */
package net.evvavo.shels_quest_book.condition;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.evvavo.shels_quest_book.api.QuestApi;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

public record ConditionContext(QuestProgress progress, List<QuestDefinition> quests,
                               Predicate<QuestDefinition> acceptanceRule, ServerPlayer player,
                               ItemStack actionItem) {

    /**
     * progress and acceptanceRule must be non-null, and player may be null. quests is copied into
     * an unmodifiable list, which throws on a null list or a null element.
     */
    public ConditionContext {
        Objects.requireNonNull(progress);
        quests = List.copyOf(quests);
        Objects.requireNonNull(acceptanceRule);
        actionItem = actionItem == null ? null : actionItem.m_41777_();
    }

    public ConditionContext(QuestProgress progress, List<QuestDefinition> quests,
                            Predicate<QuestDefinition> acceptance,
                            ServerPlayer player) {
        this(progress, quests, acceptance, player, null);
    }

    public ConditionContext(QuestProgress progress, List<QuestDefinition> quests) {
        this(progress, quests, quest -> true, null);
    }

    public ConditionContext(QuestProgress progress, List<QuestDefinition> quests,
                            Predicate<QuestDefinition> acceptance) {
        this(progress, quests, acceptance, null);
    }

    @Override
    public ItemStack actionItem() {
        return actionItem == null ? null : actionItem.m_41777_();
    }

    public ConditionContext withActionItem(ItemStack item) {
        // Requires a non-null item, unlike the canonical constructor, which accepts null.
        return new ConditionContext(progress, quests, acceptanceRule, player,
                Objects.requireNonNull(item));
    }

    public static ConditionContext forPlayer(ServerPlayer player) {
        Objects.requireNonNull(player);
        return new ConditionContext(QuestApi.progress(player), QuestApi.quests(),
                quest -> QuestApi.allowsAccept(player, quest), player);
    }

    public QuestDefinition quest(String id) {
        // Linear search by exact id. It returns the first match, or null when none matches, so the
        // checks below treat an unknown id as false.
        return quests.stream().filter(quest -> quest.id().equals(id)).findFirst().orElse(null);
    }

    public boolean canAccept(String id) {
        QuestDefinition quest = quest(id);
        // True only when the quest exists, its status is AVAILABLE and it also passes the
        // acceptance rule.
        return quest != null && progress.status(quest) == QuestProgress.Status.AVAILABLE
                && acceptanceRule.test(quest);
    }

    public boolean canConfirm(String id) {
        QuestDefinition quest = quest(id);
        // Needs READY status, progress on the last stage and completion mode DIALOGUE. For
        // example, a quest with stageCount 3 requires stageIndex 2.
        return quest != null && progress.status(quest) == QuestProgress.Status.READY
                && progress.stageIndex(quest) + 1 == quest.stageCount()
                && quest.completion() == QuestDefinition.CompletionMode.DIALOGUE;
    }
}
