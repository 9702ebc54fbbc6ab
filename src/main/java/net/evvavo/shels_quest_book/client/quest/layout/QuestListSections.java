/*
 * Turns a quest list into display rows, where a row with a null quest is a section header carrying
 * its category id. rows either returns the list flat, groups it under the client's sorted
 * categories, or groups it by primary category with a fixed sort. Empty sections produce no
 * header, and collapsed sections keep their header but drop their quests. forCategory filters by
 * primary category first, then chooses sorted grouping or a flat list.
 */
package net.evvavo.shels_quest_book.client.quest.layout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;

/** 将任务列表按分类拆成可折叠的小节；不分节时保持平铺。 */
public class QuestListSections {
    public record Row(ResourceLocation categoryId, QuestDefinition quest) {
        public boolean header() {
            return quest == null;
        }
    }

    private QuestListSections() {}

    public static List<Row> forCategory(
            List<QuestDefinition> quests,
            QuestPrimaryCategory category,
            Set<ResourceLocation> collapsedSections
    ) {
        // A null category keeps every quest.
        var matching = quests.stream()
                .filter(quest -> category == null
                        || ClientQuestCategories.primaryCategory(quest.categoryId()) == category)
                .toList();
        // Grouping is used for all categories, for OTHER, or when the matching quests span more
        // than one resolved category. Otherwise the list stays flat, because sections is passed as
        // false.
        var sortedSections = category == null
                || category == QuestPrimaryCategory.OTHER
                || matching.stream().map(quest -> ClientQuestCategories.get(quest.categoryId()).id())
                .distinct().count() > 1;
        return rows(matching, false, collapsedSections, sortedSections);
    }

    public static List<Row> rows(List<QuestDefinition> quests, boolean sections) {
        return rows(quests, sections, Set.of());
    }

    public static List<Row> rows(
            List<QuestDefinition> quests,
            boolean sections,
            Set<ResourceLocation> collapsedSections
    ) {
        return rows(quests, sections, collapsedSections, false);
    }

    public static List<Row> rows(
            List<QuestDefinition> quests,
            boolean sections,
            Set<ResourceLocation> collapsedSections,
            boolean sortedSections
    ) {
        var result = new ArrayList<Row>();
        // Section order follows ClientQuestCategories.all(). Quests with an unknown category
        // resolve through get to the OTHER display category and join that section. Quests keep
        // their input order within a section.
        if (sortedSections) {
            for (QuestCategory classification : ClientQuestCategories.all()) {
                var section = quests.stream()
                        .filter(quest -> ClientQuestCategories.get(quest.categoryId()).id().equals(classification.id()))
                        .toList();
                section(result, classification.id(), section, collapsedSections);
            }
        } else if (!sections) {
            // The flat path adds no headers, so collapsedSections has no effect here.
            quests.forEach(quest -> result.add(new Row(quest.categoryId(), quest)));
        } else {
            // Sections follow enum order. Within a section, quests sort by category order, then
            // category id text, then quest order, then quest id, which gives a total order.
            for (var category : QuestPrimaryCategory.values()) {
                var section = quests.stream()
                        .filter(quest -> ClientQuestCategories.primaryCategory(quest.categoryId()) == category)
                        .sorted(Comparator.comparingInt((QuestDefinition quest) ->
                                        ClientQuestCategories.get(quest.categoryId()).order())
                                .thenComparing(quest -> ClientQuestCategories.get(quest.categoryId()).id().toString())
                                .thenComparingInt(QuestDefinition::order)
                                .thenComparing(QuestDefinition::id))
                        .toList();
                section(result, category.categoryId(), section, collapsedSections);
            }
        }
        // The returned list is immutable.
        return List.copyOf(result);
    }

    private static void section(
            List<Row> result,
            ResourceLocation categoryId,
            List<QuestDefinition> section,
            Set<ResourceLocation> collapsedSections
    ) {
        if (section.isEmpty())
            return;
        result.add(new Row(categoryId, null));
        if (!collapsedSections.contains(categoryId))
            section.forEach(quest -> result.add(new Row(categoryId, quest)));
    }
}
