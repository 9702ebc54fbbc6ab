/*
 * Defines the three built-in quest categories, each with a short id, a weight and four int display
 * values (background, HUD background, ornament, border), and maps between them and their
 * shels_quest_book category IDs. displayCategory packages one of them as a QuestCategory, while
 * fromCategoryId and reserved tell whether an arbitrary category ID is one of the built-ins.
 */
package net.evvavo.shels_quest_book.quest.definition;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

public enum QuestPrimaryCategory {
    MAIN("main", 0, 0x883238, 0x78262B, 0xFFDC8B, 0xCDA35A),
    SIDE("side", 1, 0x527AA0, 0x406688, 0xD3EBFF, 0x9AC0DE),
    OTHER(
            "other",
            Integer.MAX_VALUE,
            0x75628F,
            0x58466F,
            0xEADFF6,
            0xB9A3D2);

    private final String id;
    private final int weight;
    private final int background;
    private final int hudBackground;
    private final int ornament;
    private final int border;

    QuestPrimaryCategory(
            String id,
            int weight,
            int background,
            int hudBackground,
            int ornament,
            int border) {
        this.id = id;
        this.weight = weight;
        this.background = background;
        this.hudBackground = hudBackground;
        this.ornament = ornament;
        this.border = border;
    }

    public static QuestPrimaryCategory parse(String id) {
        // Matching is exact and case-sensitive, so "Main" is rejected.
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("任务主类必须是 main、side 或 other：" + id));
    }

    public static ResourceLocation parseCategoryId(String value) {
        // A value without a colon gets the mod's namespace, so "side" becomes
        // shels_quest_book:side, while "other_mod:x" is parsed unchanged.
        return ResourceLocation.parse(
                value.contains(":") ? value : "shels_quest_book:" + value);
    }

    public static QuestPrimaryCategory fromCategoryId(ResourceLocation categoryId) {
        // Any ID other than main or side, custom categories included, falls back to OTHER.
        return MAIN.categoryId().equals(categoryId)
                ? MAIN
                : SIDE.categoryId().equals(categoryId) ? SIDE : OTHER;
    }

    public static boolean reserved(ResourceLocation categoryId) {
        // This is true only for shels_quest_book:main, shels_quest_book:side and
        // shels_quest_book:other.
        return Arrays.stream(values()).anyMatch(value -> value.categoryId().equals(categoryId));
    }

    public QuestCategory displayCategory() {
        return new QuestCategory(
                categoryId(), textKey(), weight, null, background, hudBackground, ornament, border, this);
    }

    public String textKey() {
        return "quest.shels_quest_book.category." + id;
    }

    public ResourceLocation categoryId() {
        return ResourceLocation.fromNamespaceAndPath("shels_quest_book", id);
    }

    public int weight() {
        return weight;
    }

    public String id() {
        return id;
    }
}
