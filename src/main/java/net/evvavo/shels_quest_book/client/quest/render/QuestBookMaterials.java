/*
 * Declares the quest book's fixed texture set as GuiMaterial constants. Every constant except
 * CURRENCY is built by material from a path under the mod's default quest skin folder, with a
 * width and height given as literals. The private constructor keeps the class from being
 * instantiated.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.client.render.GuiMaterial;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;

public class QuestBookMaterials {
    /**
     * Turns a short path into shels_quest_book:textures/skin/quest/default/<path>.png; BUTTON, for
     * example, points at quest/button_normal.png inside that folder, with a size of 84 by 17.
     */
    private static GuiMaterial material(String path, int width, int height) {
        return new GuiMaterial(ResourceLocation.fromNamespaceAndPath("shels_quest_book",
                "textures/skin/quest/default/" + path + ".png"), width, height);
    }

    /**
     * Background and shadow share the same 500 by 320 size.
     */
    public static final GuiMaterial BACKGROUND = material("quest/book_background", 500, 320);
    public static final GuiMaterial SHADOW = material("quest/book_shadow", 500, 320);
    /**
     * Each normal, hover, focused or changed variant below has the same size as its normal
     * texture.
     */
    public static final GuiMaterial BUTTON = material("quest/button_normal", 84, 17);
    public static final GuiMaterial BUTTON_HOVER = material("quest/button_hover", 84, 17);
    public static final GuiMaterial SEARCH = material("quest/search_normal", 154, 17);
    public static final GuiMaterial SEARCH_FOCUSED = material("quest/search_focused", 154, 17);
    public static final GuiMaterial FILTER = material("quest/filter_normal", 21, 17);
    public static final GuiMaterial FILTER_HOVER = material("quest/filter_hover", 21, 17);
    public static final GuiMaterial FILTER_CHANGED = material("quest/filter_changed", 21, 17);
    public static final GuiMaterial ROW = material("quest/row_normal", 191, 34);
    public static final GuiMaterial ROW_HOVER = material("quest/row_hover", 191, 34);
    public static final GuiMaterial ROW_SELECTED = material("quest/row_selected", 191, 34);
    /**
     * Both row accents match the row height of 34, but the selected accent is 3 wide where the
     * normal one is 1.
     */
    public static final GuiMaterial ROW_ACCENT = material("quest/row_accent_normal_gray", 1, 34);
    public static final GuiMaterial ROW_ACCENT_SELECTED = material("quest/row_accent_selected_gray", 3, 34);
    public static final GuiMaterial OBJECTIVE = material("quest/objective_background", 252, 33);
    public static final GuiMaterial PROGRESS = material("quest/progress_track", 240, 7);
    /**
     * The fill is 64 by 5, while the track it sits on is 240 by 7.
     */
    public static final GuiMaterial PROGRESS_FILL = material("quest/progress_fill_gray", 64, 5);
    public static final GuiMaterial DETAIL_SECTION = material("quest/detail_section", 252, 20);
    public static final GuiMaterial DIVIDER = material("quest/divider", 32, 1);
    public static final GuiMaterial SCROLL_TRACK = material("quest/scroll_track", 4, 48);
    public static final GuiMaterial SCROLL_THUMB = material("quest/scroll_thumb_normal", 4, 24);
    public static final GuiMaterial SCROLL_THUMB_HOVER = material("quest/scroll_thumb_hover", 4, 24);
    public static final GuiMaterial CURRENCY_BOOKMARK = material("quest/currency_bookmark", 84, 20);
    /**
     * Reuses the shared currency material from PlayerUiMaterials rather than a path in this
     * folder.
     */
    public static final GuiMaterial CURRENCY = PlayerUiMaterials.COMMON_CURRENCY;
    public static final GuiMaterial BOOKMARK_FRAME = material("quest/bookmark_frame_normal", 24, 20);
    /**
     * The selected bookmark frame and fill are 23 high, three more than the normal 20.
     */
    public static final GuiMaterial BOOKMARK_FRAME_SELECTED = material("quest/bookmark_frame_selected", 24, 23);
    public static final GuiMaterial BOOKMARK_FILL = material("quest/bookmark_fill_hover_gray", 24, 20);
    public static final GuiMaterial BOOKMARK_FILL_SELECTED = material("quest/bookmark_fill_selected_gray", 24, 23);
    public static final GuiMaterial BOOKMARK_DIMMER = material("quest/bookmark_dimmer", 1, 1);
    public static final GuiMaterial BOOKMARK_LINE = material("quest/bookmark_selected_line", 18, 1);
    public static final GuiMaterial SETTINGS = material("quest/settings_bookmark_normal", 24, 20);
    public static final GuiMaterial SETTINGS_HOVER = material("quest/settings_bookmark_hover", 24, 20);
    public static final GuiMaterial SETTINGS_SELECTED = material("quest/settings_bookmark_selected", 24, 20);
    public static final GuiMaterial CATEGORY = material("quest/category_header_base_gray", 191, 20);
    public static final GuiMaterial CATEGORY_ACCENT = material("quest/category_header_accent_gray", 191, 20);
    public static final GuiMaterial CATEGORY_EDGES = material("quest/category_header_edges_gray", 191, 20);
    public static final GuiMaterial CATEGORY_HOVER = material("quest/category_header_hover", 191, 20);
    /**
     * Reward textures sit under rewards/ rather than quest/ in the same skin folder; entries and
     * the claimed overlay are 48 by 22, and the first marker is 6 by 6.
     */
    public static final GuiMaterial REWARD = material("rewards/entry_normal", 48, 22);
    public static final GuiMaterial REWARD_HOVER = material("rewards/entry_hover", 48, 22);
    public static final GuiMaterial REWARD_CLICKABLE_HOVER = material("rewards/entry_clickable_hover", 48, 22);
    public static final GuiMaterial FIRST_REWARD = material("rewards/first_marker", 6, 6);
    public static final GuiMaterial CLAIMED_REWARD = material("rewards/claimed_overlay", 48, 22);

    private QuestBookMaterials() {}
}
