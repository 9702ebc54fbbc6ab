/*
 * Looks up the colour set of a quest category from ClientQuestCategories, either by id or by
 * primary category. When the primary category is null, the lookup uses fixed fallback colours.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;

public class QuestCategoryColors {
    private QuestCategoryColors() {
    }

    public static int background(ResourceLocation category) {
        return ClientQuestCategories.get(category).background();
    }

    public static int hudBackground(ResourceLocation category) {
        return ClientQuestCategories.get(category).hudBackground();
    }

    public static int ornament(ResourceLocation category) {
        return ClientQuestCategories.get(category).ornament();
    }

    public static int border(ResourceLocation category) {
        return ClientQuestCategories.get(category).border();
    }

    /**
     * A null category gives the built-in colour; otherwise the lookup goes through categoryId to
     * the ResourceLocation overload. None of the fallback values has an alpha byte.
     */
    public static int background(QuestPrimaryCategory category) {
        return category == null ? 0x9C7545 : background(category.categoryId());
    }

    public static int hudBackground(QuestPrimaryCategory category) {
        return category == null ? 0x87612B : hudBackground(category.categoryId());
    }

    public static int ornament(QuestPrimaryCategory category) {
        return category == null ? 0xFFDC8B : ornament(category.categoryId());
    }

    public static int border(QuestPrimaryCategory category) {
        return category == null ? 0xCDA35A : border(category.categoryId());
    }
}
