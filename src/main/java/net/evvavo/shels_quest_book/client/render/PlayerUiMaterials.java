/*
 * Builds the fixed set of textured GUI materials for tooltips, dialogue, reward pools, quest
 * filters, the shop, the HUD, the encyclopedia and settings. Each constant is created once, when
 * the class initialises, by one of two private factories. Each factory turns a short key into a
 * .png location in the shels_quest_book namespace and pairs it with a width and height. material
 * picks one of four texture directories from the key's first path segment, while themedHud always
 * targets the quest skin's hud directory. Neither factory keeps state, so the constants can be
 * declared in any order.
 */
package net.evvavo.shels_quest_book.client.render;

import net.minecraft.resources.ResourceLocation;

public class PlayerUiMaterials {
    /**
     * Tooltip keys match none of the routed prefixes and fall through to the last branch of
     * material, so this one becomes textures/gui/player/tooltip/outer.png. The common and dialogue
     * groups below resolve the same way.
     */
    public static final GuiMaterial TOOLTIP_OUTER = material("tooltip/outer", 16, 16);
    public static final GuiMaterial TOOLTIP_INNER = material("tooltip/inner", 16, 16);
    public static final GuiMaterial TOOLTIP_SHADOW = material("tooltip/shadow", 160, 72);
    public static final GuiMaterial TOOLTIP_PAPER = material("tooltip/paper", 128, 128);
    public static final GuiMaterial TOOLTIP_FOLD = material("tooltip/fold", 10, 9);
    public static final GuiMaterial TOOLTIP_TITLE_DIVIDER = material("tooltip/title_divider", 64, 1);
    public static final GuiMaterial TOOLTIP_WRITING_LINE = material("tooltip/writing_line", 64, 1);

    public static final GuiMaterial COMMON_CURRENCY = material("common/currency", 16, 16);
    public static final GuiMaterial COMMON_SCREEN_DIMMER = material("common/screen_dimmer", 16, 16);
    public static final GuiMaterial COMMON_SOLID_GRAY = material("common/solid_gray", 16, 16);

    public static final GuiMaterial DIALOGUE_CHOICE_ACCENT_GRAY = material("dialogue/choice_accent_gray", 2, 24);
    public static final GuiMaterial DIALOGUE_CHOICE_BACKGROUND_HOVER = material("dialogue/choice_background_hover", 240, 24);
    public static final GuiMaterial DIALOGUE_CHOICE_BACKGROUND_NORMAL = material("dialogue/choice_background_normal", 240, 24);
    public static final GuiMaterial DIALOGUE_DIALOGUE_BACKGROUND = material("dialogue/dialogue_background", 320, 128);
    public static final GuiMaterial DIALOGUE_HUD_DIALOGUE_BACKGROUND = material("dialogue/hud_dialogue_background", 320, 128);
    public static final GuiMaterial DIALOGUE_SPEAKER_SEPARATOR = material("dialogue/speaker_separator", 120, 1);

    /**
     * The rewards/ segment is swapped for reward_pool/ under the quest skin, so
     * rewards/pool_background becomes textures/skin/quest/default/reward_pool/pool_background.png.
     */
    public static final GuiMaterial REWARDS_POOL_BACKGROUND = material("rewards/pool_background", 404, 304);
    public static final GuiMaterial REWARDS_POOL_SCROLL_TRACK = material("rewards/pool_scroll_track", 5, 48);
    public static final GuiMaterial REWARDS_POOL_SCROLL_THUMB = material("rewards/pool_scroll_thumb", 3, 22);
    public static final GuiMaterial REWARDS_POOL_BOTTOM_LINE = material("rewards/pool_bottom_line", 363, 1);
    public static final GuiMaterial REWARDS_POOL_ROW_NORMAL = material("rewards/pool_row_normal", 363, 42);
    public static final GuiMaterial REWARDS_POOL_ROW_HOVER = material("rewards/pool_row_hover", 363, 42);
    public static final GuiMaterial REWARDS_POOL_BACK_NORMAL = material("rewards/pool_back_normal", 76, 20);
    public static final GuiMaterial REWARDS_POOL_BACK_HOVER = material("rewards/pool_back_hover", 76, 20);
    /**
     * Unlike shop and rewards keys, quest/ keeps its segment: quest/filter_surface resolves to
     * textures/skin/quest/default/quest/filter_surface.png.
     */
    public static final GuiMaterial QUEST_FILTER_SURFACE = material("quest/filter_surface", 250, 133);
    public static final GuiMaterial QUEST_FILTER_OPTION_NORMAL = material("quest/filter_option_normal", 74, 20);
    public static final GuiMaterial QUEST_FILTER_OPTION_HOVER = material("quest/filter_option_hover", 74, 20);
    public static final GuiMaterial QUEST_FILTER_OPTION_SELECTED = material("quest/filter_option_selected", 74, 20);

    /**
     * The shop/ segment is dropped and the shop skin directory is used instead, so
     * shop/paper_light resolves to textures/skin/shop/default/paper_light.png.
     */
    public static final GuiMaterial SHOP_PAPER_LIGHT = material("shop/paper_light", 128, 128);
    public static final GuiMaterial SHOP_PAPER_DARK = material("shop/paper_dark", 128, 128);
    public static final GuiMaterial SHOP_LIST_EDGE = material("shop/list_edge", 64, 1);
    public static final GuiMaterial SHOP_SCROLL_TRACK = material("shop/scroll_track", 5, 48);
    public static final GuiMaterial SHOP_SCROLL_THUMB = material("shop/scroll_thumb", 5, 24);
    public static final GuiMaterial SHOP_LOCKED_OVERLAY = material("shop/locked_overlay", 358, 38);
    public static final GuiMaterial SHOP_STATUS_LOCKED = material("shop/status_locked", 54, 21);
    public static final GuiMaterial SHOP_STATUS_SOLD_OUT = material("shop/status_sold_out", 54, 21);
    public static final GuiMaterial SHOP_MAIN_BACKGROUND = material("shop/main_background", 553, 346);
    public static final GuiMaterial SHOP_WINDOW_COST = material("shop/window_cost", 121, 170);
    public static final GuiMaterial SHOP_WINDOW_DETAILS = material("shop/window_details", 357, 242);
    public static final GuiMaterial SHOP_WINDOW_PURCHASE = material("shop/window_purchase", 237, 170);
    public static final GuiMaterial SHOP_SUCCESS_SLOT_NORMAL = material("shop/success_slot_normal", 40, 40);
    public static final GuiMaterial SHOP_SUCCESS_SLOT_HOVER = material("shop/success_slot_hover", 40, 40);
    public static final GuiMaterial SHOP_SUCCESS_QUANTITY_BACKING = material("shop/success_quantity_backing", 20, 11);
    public static final GuiMaterial SHOP_PRODUCT_ROW_ODD = material("shop/product_row_odd", 360, 40);
    public static final GuiMaterial SHOP_PRODUCT_ROW_EVEN = material("shop/product_row_even", 360, 40);
    public static final GuiMaterial SHOP_PRODUCT_ROW_HOVER = material("shop/product_row_hover", 360, 40);
    public static final GuiMaterial SHOP_PRODUCT_ICON_BASE = material("shop/product_icon_base", 24, 24);
    public static final GuiMaterial SHOP_COUNT_BACKING = material("shop/count_backing", 32, 14);
    public static final GuiMaterial SHOP_CATEGORY_ROW_ODD = material("shop/category_row_odd", 121, 26);
    public static final GuiMaterial SHOP_CATEGORY_ROW_EVEN = material("shop/category_row_even", 121, 26);
    public static final GuiMaterial SHOP_CATEGORY_ROW_HOVER = material("shop/category_row_hover", 121, 26);
    public static final GuiMaterial SHOP_CATEGORY_ROW_SELECTED = material("shop/category_row_selected", 121, 26);
    public static final GuiMaterial SHOP_CATEGORY_COUNT_BACKING = material("shop/category_count_backing", 24, 14);
    public static final GuiMaterial SHOP_DETAIL_ROW_ODD = material("shop/detail_row_odd", 312, 30);
    public static final GuiMaterial SHOP_DETAIL_ROW_EVEN = material("shop/detail_row_even", 312, 30);
    public static final GuiMaterial SHOP_DETAIL_ROW_HOVER = material("shop/detail_row_hover", 312, 30);
    public static final GuiMaterial SHOP_DETAIL_ICON_BASE = material("shop/detail_icon_base", 22, 22);
    public static final GuiMaterial SHOP_DETAIL_COUNT_BACKING = material("shop/detail_count_backing", 42, 18);
    public static final GuiMaterial SHOP_COST_ROW_ODD = material("shop/cost_row_odd", 96, 30);
    public static final GuiMaterial SHOP_COST_ROW_EVEN = material("shop/cost_row_even", 96, 30);
    public static final GuiMaterial SHOP_COST_ROW_HOVER = material("shop/cost_row_hover", 96, 30);
    public static final GuiMaterial SHOP_INPUT_NORMAL = material("shop/input_normal", 122, 20);
    public static final GuiMaterial SHOP_INPUT_FOCUSED = material("shop/input_focused", 122, 20);
    public static final GuiMaterial SHOP_INPUT_PLAIN = material("shop/input_plain", 122, 20);
    public static final GuiMaterial SHOP_PAYMENT_DIVIDER = material("shop/payment_divider", 1, 30);
    public static final GuiMaterial SHOP_BUTTON_NEUTRAL = material("shop/button_neutral", 79, 22);
    public static final GuiMaterial SHOP_BUTTON_BUY = material("shop/button_buy", 79, 22);
    public static final GuiMaterial SHOP_BUTTON_CANCEL = material("shop/button_cancel", 79, 22);
    public static final GuiMaterial SHOP_BUTTON_DISABLED = material("shop/button_disabled", 79, 22);
    public static final GuiMaterial SHOP_SLIDER_TRACK = material("shop/slider_track", 156, 3);
    public static final GuiMaterial SHOP_SLIDER_THUMB_ACTIVE = material("shop/slider_thumb_active", 8, 13);
    public static final GuiMaterial SHOP_SLIDER_THUMB_DISABLED = material("shop/slider_thumb_disabled", 8, 13);
    public static final GuiMaterial SHOP_SURFACE_DARK = material("shop/surface_dark", 48, 48);
    public static final GuiMaterial SHOP_SURFACE_LIGHT = material("shop/surface_light", 48, 48);
    public static final GuiMaterial SHOP_SURFACE_OUTER = material("shop/surface_outer", 48, 48);
    public static final GuiMaterial SHOP_SURFACE_SHADOW = material("shop/surface_shadow", 16, 16);
    /**
     * The four corner pieces share one 9 by 9 size and differ only in file name.
     */
    public static final GuiMaterial SHOP_CORNER_TL_GRAY = material("shop/corner_tl_gray", 9, 9);
    public static final GuiMaterial SHOP_CORNER_TR_GRAY = material("shop/corner_tr_gray", 9, 9);
    public static final GuiMaterial SHOP_CORNER_BL_GRAY = material("shop/corner_bl_gray", 9, 9);
    public static final GuiMaterial SHOP_CORNER_BR_GRAY = material("shop/corner_br_gray", 9, 9);
    public static final GuiMaterial SHOP_DIVIDER_GRAY = material("shop/divider_gray", 64, 3);

    /**
     * Although keyed under hud/, this goes through material and lands in the default branch as
     * textures/gui/player/hud/location_text_background.png, not in the themed hud directory that
     * themedHud uses. HUD_NOTIFICATION_ACCENT_GRAY below resolves the same way.
     */
    public static final GuiMaterial HUD_LOCATION_TEXT_BACKGROUND = material("hud/location_text_background", 87, 21);
    /**
     * themedHud takes a bare name, giving
     * textures/skin/quest/default/hud/notification_background.png.
     */
    public static final GuiMaterial HUD_NOTIFICATION_BACKGROUND = themedHud("notification_background", 160, 32);
    public static final GuiMaterial HUD_NOTIFICATION_ACCENT_GRAY = material("hud/notification_accent_gray", 160, 32);
    public static final GuiMaterial HUD_BRIEFING_BASE_GRAY = themedHud("briefing_base_gray", 168, 18);
    public static final GuiMaterial HUD_BRIEFING_ACCENT_GRAY = themedHud("briefing_accent_gray", 168, 18);
    public static final GuiMaterial HUD_BRIEFING_EDGES_GRAY = themedHud("briefing_edges_gray", 168, 18);
    public static final GuiMaterial HUD_BRIEFING_BODY = themedHud("briefing_body", 168, 64);
    public static final GuiMaterial HUD_REWARD_BORDER = themedHud("reward_border", 136, 18);
    public static final GuiMaterial HUD_REWARD_HEADER_LINE = themedHud("reward_header_line", 136, 1);
    public static final GuiMaterial HUD_REWARD_FILL = themedHud("reward_fill", 134, 16);
    public static final GuiMaterial HUD_PROGRESS_FILL_GRAY = themedHud("progress_fill_gray", 64, 2);
    public static final GuiMaterial HUD_PROGRESS_TRACK = themedHud("progress_track", 152, 2);
    public static final GuiMaterial HUD_PROGRESS_INDICATOR = themedHud("progress_indicator", 1, 4);

    /**
     * Encyclopedia keys keep their segment under the quest skin, e.g.
     * textures/skin/quest/default/encyclopedia/media_frame.png.
     */
    public static final GuiMaterial ENCYCLOPEDIA_MEDIA_FRAME = material("encyclopedia/media_frame", 16, 16);
    public static final GuiMaterial ENCYCLOPEDIA_BOOK_BACKGROUND = material("encyclopedia/book_background", 500, 320);
    /**
     * The two notice materials come from the themed hud directory rather than the encyclopedia
     * one, e.g. textures/skin/quest/default/hud/encyclopedia_notice.png.
     */
    public static final GuiMaterial ENCYCLOPEDIA_NOTICE_BACKGROUND = themedHud("encyclopedia_notice", 168, 36);
    public static final GuiMaterial ENCYCLOPEDIA_NOTICE_TIMER = themedHud("encyclopedia_timer", 32, 2);
    public static final GuiMaterial ENCYCLOPEDIA_CATEGORY_BACKGROUND = material("encyclopedia/category_background", 244, 256);
    public static final GuiMaterial ENCYCLOPEDIA_TAB_NORMAL = material("encyclopedia/tab_normal", 64, 24);
    public static final GuiMaterial ENCYCLOPEDIA_TAB_HOVER = material("encyclopedia/tab_hover", 64, 24);
    public static final GuiMaterial ENCYCLOPEDIA_TAB_SELECTED = material("encyclopedia/tab_selected", 64, 24);
    public static final GuiMaterial ENCYCLOPEDIA_DIVIDER = material("encyclopedia/divider", 140, 3);
    public static final GuiMaterial ENCYCLOPEDIA_ROW_NORMAL = material("encyclopedia/row_normal", 140, 24);
    public static final GuiMaterial ENCYCLOPEDIA_ROW_HOVER = material("encyclopedia/row_hover", 140, 24);
    public static final GuiMaterial ENCYCLOPEDIA_ROW_SELECTED = material("encyclopedia/row_selected", 140, 24);

    /**
     * Settings keys also keep their segment, giving
     * textures/skin/quest/default/settings/background.png.
     */
    public static final GuiMaterial SETTINGS_BACKGROUND = material("settings/background", 500, 320);
    public static final GuiMaterial SETTINGS_HUD_CONTROL_PANEL = material("settings/hud_control_panel", 420, 61);
    public static final GuiMaterial SETTINGS_HUD_SELECTION_NORMAL = material("settings/hud_selection_normal", 168, 82);
    public static final GuiMaterial SETTINGS_HUD_SELECTION_HOVER = material("settings/hud_selection_hover", 168, 82);
    public static final GuiMaterial SETTINGS_HUD_BUTTON_NORMAL = material("settings/hud_button_normal", 56, 20);
    public static final GuiMaterial SETTINGS_HUD_BUTTON_HOVER = material("settings/hud_button_hover", 56, 20);
    public static final GuiMaterial SETTINGS_HUD_BUTTON_DISABLED = material("settings/hud_button_disabled", 56, 20);
    public static final GuiMaterial SETTINGS_OPTION_NORMAL = material("settings/option_normal", 222, 30);
    public static final GuiMaterial SETTINGS_OPTION_HOVER = material("settings/option_hover", 222, 30);
    public static final GuiMaterial SETTINGS_SECTION_HEADER = material("settings/section_header", 456, 19);
    public static final GuiMaterial SETTINGS_SECTION_TITLE_LINE = material("settings/section_title_line", 64, 2);

    /**
     * The class holds only static constants, and the private constructor keeps it from being
     * instantiated.
     */
    private PlayerUiMaterials() {
    }

    /**
     * Routes a slash-separated key by its leading segment, testing shop first, then settings,
     * quest or encyclopedia, then rewards, then everything else. The prefixes are distinct, so at
     * most one routed branch applies. A key with none of them is placed under textures/gui/player/
     * unchanged.
     */
    private static GuiMaterial material(String path, int width, int height) {
        String resource;
        // The prefix test includes the slash, so a key such as shopfront/x does not match here and
        // falls to the default branch.
        if (path.startsWith("shop/")) {
            resource = "textures/skin/shop/default/" + path.substring("shop/".length());
        } else if (path.startsWith("settings/") || path.startsWith("quest/")
                || path.startsWith("encyclopedia/")) {
            // These three keep their own segment as a subdirectory under the quest skin.
            resource = "textures/skin/quest/default/" + path;
        } else if (path.startsWith("rewards/")) {
            // This is the only branch that renames a segment, turning rewards into reward_pool.
            resource = "textures/skin/quest/default/reward_pool/" + path.substring("rewards/".length());
        } else {
            resource = "textures/gui/player/" + path;
        }
        // Every branch gets .png appended here, so keys are written without an extension. The
        // width and height are passed to GuiMaterial unchanged.
        return new GuiMaterial(ResourceLocation.fromNamespaceAndPath("shels_quest_book", resource + ".png"), width, height);
    }

    /**
     * Unlike material, this takes a bare file name and does no prefix routing. Every result
     * resolves under textures/skin/quest/default/hud/.
     */
    private static GuiMaterial themedHud(String name, int width, int height) {
        return new GuiMaterial(ResourceLocation.fromNamespaceAndPath("shels_quest_book",
                "textures/skin/quest/default/hud/" + name + ".png"), width, height);
    }
}
