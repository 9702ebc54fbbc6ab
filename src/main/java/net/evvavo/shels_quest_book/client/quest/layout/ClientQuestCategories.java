/*
 * Holds the quest categories synced to the client in a static, replaceable map with a revision
 * counter. replace and reset both swap the map and bump the revision, so callers can compare
 * revisions to spot changes. The reserved primary categories are never stored in the map. Lookups
 * answer for them directly, and all() merges them in before sorting.
 */
package net.evvavo.shels_quest_book.client.quest.layout;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.registry.QuestCategories;

public class ClientQuestCategories {

    /**
     * Always an unmodifiable map, so callers cannot mutate it between replacements.
     */
    private static Map<ResourceLocation, QuestCategory> categories = Map.of();
    private static long revision;

    private ClientQuestCategories() {}

    public static List<QuestCategory> all() {
        var display = new LinkedHashMap<>(categories);
        for (var primary : QuestPrimaryCategory.values())
            display.put(primary.categoryId(), primary.displayCategory());
        return QuestCategories.sorted(display);
    }

    public static QuestCategory get(ResourceLocation id) {
        if (QuestPrimaryCategory.reserved(id))
            return QuestPrimaryCategory.fromCategoryId(id).displayCategory();
        // An unknown id falls back to the OTHER display category instead of returning null.
        return categories.getOrDefault(id, QuestPrimaryCategory.OTHER.displayCategory());
    }

    public static QuestPrimaryCategory primaryCategory(ResourceLocation id) {
        return get(id).primaryCategory();
    }

    public static boolean contains(ResourceLocation id) {
        return QuestPrimaryCategory.reserved(id) || categories.containsKey(id);
    }

    public static long revision() {
        return revision;
    }

    /**
     * The new map is built fully before it is assigned. A reserved id therefore throws and leaves
     * both the old map and the revision unchanged. With a duplicate id the later entry wins but
     * keeps the first entry's position.
     */
    public static void replace(List<QuestCategory> loaded) {
        var next = new LinkedHashMap<ResourceLocation, QuestCategory>();
        for (var category : loaded) {
            if (QuestPrimaryCategory.reserved(category.id()))
                throw new IllegalArgumentException("不能同步覆盖三大主类：" + category.id());
            next.put(category.id(), category);
        }
        categories = Collections.unmodifiableMap(next);
        revision++;
    }

    public static void reset() {
        categories = Map.of();
        revision++;
    }
}
