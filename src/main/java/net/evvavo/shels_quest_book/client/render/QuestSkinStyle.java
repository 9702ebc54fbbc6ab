/*
 * Holds a quest skin's layout numbers and switches, grouped into book, encyclopedia and HUD
 * sections, and merges JSON overrides onto them. DEFAULT supplies the base values.
 * with(JsonObject) reads the top-level fields and hands each named sub-object to the matching
 * nested record's with. A field is taken from JSON only when it has the expected JSON type and
 * passes its range or name check; otherwise the current value stays. All records are immutable, so
 * each merge returns a new instance and chained merges apply in call order.
 */
package net.evvavo.shels_quest_book.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/// Style geometry of a quest skin; values read from JSON fall back to the current ones when missing or out of range.
public record QuestSkinStyle(
        Bookmark bookmark,
        boolean themedSlider,
        int titleInset,
        int footerInset,
        Book book,
        Encyclopedia encyclopedia,
        Hud hud) {
    /**
     * Base values for merging. A merge never alters this instance, because with always builds a
     * new record. The currency bookmark's sidebarY and headerY start at -1, the lowest value their
     * ranges accept.
     */
    static final QuestSkinStyle DEFAULT = new QuestSkinStyle(Bookmark.CATEGORY_FILL, false, 18, 36,
            new Book(215, 1.5F, 5, 18, -10, 5, 24, true, 17, 15, 15, 7, 9,
                new CurrencyBookmark(48, 35, 4, 0, -1, -1, false)),
            new Encyclopedia(180, 1.4F, TextAlignment.CENTER, 4, 14, 286, 18, 18, 10, 16,
                30, 18, 16, 22, 24),
            new Hud(1.1F, true));

    /**
     * A missing or non-object book, encyclopedia or hud entry becomes an empty object through
     * section, so that part keeps all its current values instead of failing.
     */
    QuestSkinStyle with(JsonObject data) {
        return new QuestSkinStyle(choice(data, "bookmark", bookmark, Bookmark.values()),
                flag(data, "themed_slider", themedSlider),
                integer(data, "title_inset", titleInset, 0, 120),
                integer(data, "footer_inset", footerInset, 0, 120),
                book.with(section(data, "book")),
                encyclopedia.with(section(data, "encyclopedia")),
                hud.with(section(data, "hud")));
    }

    private static JsonObject section(JsonObject data, String key) {
        JsonElement value = data.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * Compares the JSON string to constant names ignoring case, so "outline" and "Outline" both
     * pick OUTLINE. Non-strings and unknown names keep the fallback.
     */
    private static <E extends Enum<E>> E choice(JsonObject data, String key, E fallback, E[] values) {
        var value = data.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return fallback;
        var text = value.getAsString();
        for (var candidate : values) if (candidate.name().equalsIgnoreCase(text)) return candidate;
        return fallback;
    }

    /**
     * Only a real JSON boolean counts; the string "true" or the number 1 leaves the fallback in
     * place.
     */
    private static boolean flag(JsonObject data, String key, boolean fallback) {
        var value = data.get(key);
        return value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()
                ? fallback : value.getAsBoolean();
    }

    /**
     * NaN marks absent or non-numeric input. Every comparison with NaN is false, so integer and
     * scale both fall back without a separate check.
     */
    private static double number(JsonObject data, String key) {
        var value = data.get(key);
        return value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                ? Double.NaN : value.getAsDouble();
    }

    /**
     * Accepts only whole numbers in the inclusive range. For title_inset (0 to 120), 24 and 24.0
     * are taken, while 24.5 and 121 fall back.
     */
    private static int integer(JsonObject data, String key, int fallback, int min, int max) {
        var value = number(data, key);
        return value >= min && value <= max && value == Math.rint(value) ? (int) value : fallback;
    }

    /**
     * The value is range-checked but not rounded, then narrowed to float, e.g. 1.25 for a
     * title_scale allowed between 0.85 and 2.0.
     */
    private static float scale(JsonObject data, String key, float fallback, double min, double max) {
        var value = number(data, key);
        return value >= min && value <= max ? (float) value : fallback;
    }

    public enum Bookmark { CATEGORY_FILL, OUTLINE, TEXTURE }

    public enum TextAlignment {
        LEFT, CENTER, RIGHT;

        /**
         * Returns how far to shift content within freeSpace: with 40 free, LEFT gives 0, CENTER 20
         * and RIGHT 40.
         */
        public double offset(double freeSpace) {
            return switch (this) {
                case LEFT -> 0;
                case CENTER -> freeSpace / 2;
                case RIGHT -> freeSpace;
            };
        }
    }

    public record Book(
            int sidebarWidth,
            float titleScale,
            int rowGap,
            int bookmarkX,
            int bookmarkY,
            int bookmarkGap,
            int scrollbarThumbMin,
            boolean sectionDividers,
            int listHeaderY,
            int detailTitleY,
            int detailLeftInset,
            int detailTopGap,
            int footerBottomInset,
            CurrencyBookmark currencyBookmark) {
        /**
         * Each field has its own inclusive range. bookmark_y is the only one here that allows
         * negatives (-16 to 18), and the nested currency_bookmark object merges the same way as
         * the top-level sections.
         */
        private Book with(JsonObject data) {
            return new Book(integer(data, "sidebar_width", sidebarWidth, 170, 255),
                    scale(data, "title_scale", titleScale, 0.85, 2.0),
                    integer(data, "row_gap", rowGap, 2, 12),
                    integer(data, "bookmark_x", bookmarkX, 8, 120),
                    integer(data, "bookmark_y", bookmarkY, -16, 18),
                    integer(data, "bookmark_gap", bookmarkGap, 2, 20),
                    integer(data, "scrollbar_thumb_min", scrollbarThumbMin, 12, 40),
                    flag(data, "section_dividers", sectionDividers),
                    integer(data, "list_header_y", listHeaderY, 10, 45),
                    integer(data, "detail_title_y", detailTitleY, 10, 45),
                    integer(data, "detail_left_inset", detailLeftInset, 10, 34),
                    integer(data, "detail_top_gap", detailTopGap, 4, 32),
                    integer(data, "footer_bottom_inset", footerBottomInset, 6, 30),
                    currencyBookmark.with(section(data, "currency_bookmark")));
        }
    }

    public record CurrencyBookmark(
            int overhang,
            int minY,
            int titleGap,
            int rightInset,
            int sidebarY,
            int headerY,
            boolean embeddedIcon) {
        /**
         * sidebar_y and header_y both accept -1 as their lowest value, while the other numbers
         * start at zero or above.
         */
        private CurrencyBookmark with(JsonObject data) {
            return new CurrencyBookmark(integer(data, "overhang", overhang, 0, 80),
                    integer(data, "min_y", minY, 24, 80),
                    integer(data, "title_gap", titleGap, 2, 20),
                    integer(data, "right_inset", rightInset, 0, 80),
                    integer(data, "sidebar_y", sidebarY, -1, 80),
                    integer(data, "header_y", headerY, -1, 30),
                    flag(data, "embedded_icon", embeddedIcon));
        }
    }

    public record Encyclopedia(
            int sidebarWidth,
            float titleScale,
            TextAlignment titleAlignment,
            int rowGap,
            int lineHeight,
            int paginationY,
            int scrollbarThumbMin,
            int searchY,
            int categoryGap,
            int entryListGap,
            int entryListBottomInset,
            int titleY,
            int titleInset,
            int bodyLeftInset,
            int bodyRightInset) {
        /**
         * title_alignment is read by name through choice, like the top-level bookmark. Every other
         * field except title_scale must be a whole number within its range.
         */
        private Encyclopedia with(JsonObject data) {
            return new Encyclopedia(integer(data, "sidebar_width", sidebarWidth, 150, 240),
                    scale(data, "title_scale", titleScale, 0.85, 1.8),
                    choice(data, "title_alignment", titleAlignment, TextAlignment.values()),
                    integer(data, "row_gap", rowGap, 2, 10),
                    integer(data, "line_height", lineHeight, 11, 22),
                    integer(data, "pagination_y", paginationY, 285, 296),
                    integer(data, "scrollbar_thumb_min", scrollbarThumbMin, 12, 40),
                    integer(data, "search_y", searchY, 10, 30),
                    integer(data, "category_gap", categoryGap, 6, 24),
                    integer(data, "entry_list_gap", entryListGap, 12, 40),
                    integer(data, "entry_list_bottom_inset", entryListBottomInset, 16, 64),
                    integer(data, "title_y", titleY, 10, 30),
                    integer(data, "title_inset", titleInset, 4, 40),
                    integer(data, "body_left_inset", bodyLeftInset, 16, 40),
                    integer(data, "body_right_inset", bodyRightInset, 16, 40));
        }
    }

    public record Hud(float briefingTitleScale, boolean briefingBodyShadow) {
        /**
         * The title scale must lie between 0.8 and 1.5, and the shadow switch changes only when a
         * JSON boolean is given.
         */
        private Hud with(JsonObject data) {
            return new Hud(scale(data, "briefing_title_scale", briefingTitleScale, 0.8, 1.5),
                    flag(data, "briefing_body_shadow", briefingBodyShadow));
        }
    }
}
