/*
 * Keeps the category and status filter selections for the quest list, held only in memory.
 * Categories start with every primary category selected. Statuses are limited to an allowed set
 * fixed at construction, and every status mutator keeps states a subset of that set. journalStatus
 * adjusts an entry's status before matching, so repeatable quests that are already done are
 * treated as completed.
 */
package net.evvavo.shels_quest_book.client.quest.layout;

import java.util.EnumSet;
import java.util.Set;

import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestRepeat;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

/** 任务列表筛选的客户端内存状态，不持久化。 */
public class QuestFilters {
    private final EnumSet<QuestPrimaryCategory> categories = EnumSet.allOf(QuestPrimaryCategory.class);
    /**
     * Fixed at construction. Status toggles outside this set are ignored.
     */
    private final EnumSet<QuestProgress.Status> allowed;
    private final EnumSet<QuestProgress.Status> states;

    public QuestFilters(
            Set<QuestProgress.Status> allowedStates,
            Set<QuestProgress.Status> selectedStates
    ) {
        // EnumSet.copyOf throws for an empty collection that is not itself an EnumSet.
        allowed = EnumSet.copyOf(allowedStates);
        states = EnumSet.noneOf(QuestProgress.Status.class);
        states(selectedStates);
    }

    public boolean matches(QuestPrimaryCategory category, QuestProgress.Status status) {
        return categories.contains(category) && states.contains(status);
    }

    /** 已首次完成的可重复任务在可接取或锁定时按已完成显示。 */
    public static QuestProgress.Status journalStatus(S2CQuestProgressPacket.Entry entry) {
        // Example: a quest whose repeat is not ONCE, with firstCompleted set and status LOCKED,
        // reports COMPLETED. Quests with repeat ONCE, and entries in any other status, are left
        // unchanged.
        return entry.firstCompleted() && entry.quest().repeat() != QuestRepeat.ONCE
                && (entry.status() == QuestProgress.Status.AVAILABLE
                || entry.status() == QuestProgress.Status.LOCKED)
                ? QuestProgress.Status.COMPLETED : entry.status();
    }

    public boolean matchesJournal(S2CQuestProgressPacket.Entry entry) {
        // The category comes from ClientQuestCategories, so an unknown category id is filtered as
        // OTHER.
        return matches(ClientQuestCategories.primaryCategory(entry.quest().categoryId()), journalStatus(entry));
    }

    public boolean category(QuestPrimaryCategory category) {
        return categories.contains(category);
    }

    public boolean state(QuestProgress.Status status) {
        return states.contains(status);
    }

    public boolean allCategories() {
        return categories.size() == QuestPrimaryCategory.values().length;
    }

    public boolean allStates() {
        // The comparison is against the allowed set, not all statuses, so full selection is
        // relative to what this filter permits.
        return states.equals(allowed);
    }

    public boolean restricted() {
        return !allCategories() || !allStates();
    }

    public void allCategoriesSelected() {
        categories.clear();
        categories.addAll(EnumSet.allOf(QuestPrimaryCategory.class));
    }

    public void allStatesSelected() {
        states.clear();
        states.addAll(allowed);
    }

    public void toggle(QuestPrimaryCategory category) {
        if (!categories.remove(category))
            categories.add(category);
    }

    public void toggle(QuestProgress.Status status) {
        if (!allowed.contains(status))
            return;
        if (!states.remove(status))
            states.add(status);
    }

    /**
     * Passing null is the way to select every category again.
     */
    public void categoryOnly(QuestPrimaryCategory category) {
        categories.clear();
        if (category == null)
            allCategoriesSelected();
        else
            categories.add(category);
    }

    public void states(Set<QuestProgress.Status> selected) {
        states.clear();
        states.addAll(selected);
        // Statuses outside the allowed set are dropped silently, so the caller's set can be
        // broader.
        states.retainAll(allowed);
    }

    public boolean statesExactly(Set<QuestProgress.Status> selected) {
        return states.equals(selected);
    }

    public QuestPrimaryCategory onlyCategory() {
        // Returns null when zero categories are selected, or two or more.
        return categories.size() == 1 ? categories.iterator().next() : null;
    }
}
