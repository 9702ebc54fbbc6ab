/*
 * Stateless drawing helpers for encyclopedia screens. The color getters read
 * QuestBookColors.current() on every call, so a theme change shows on the next frame. The shape
 * methods pick a material by selection and hover state and draw it into the given box.
 */
package net.evvavo.shels_quest_book.client.encyclopedia;

import net.minecraft.client.gui.GuiGraphics;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.render.GuiMaterial;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;

class EncyclopediaPaper {
    static final int ROW_TEXT_INSET = 20;
    static final int ROW_TEXT_END = 12;

    private EncyclopediaPaper() {
    }

    static int ink() {
        // Sets the top (alpha) byte to 0xff, so the theme's text color draws opaque even if it is
        // stored without alpha.
        return 0xff000000 | QuestBookColors.current().text();
    }

    static int muted() {
        return QuestBookColors.current().encyclopedia().muted();
    }

    static int activeInk() {
        return QuestBookColors.current().encyclopedia().selected();
    }

    static int titleInk() {
        QuestBookColors colors = QuestBookColors.current();
        // The encyclopedia title color is optional. When it is null, the general text color is
        // used instead, and either way alpha is forced opaque, as in ink().
        var title = colors.encyclopedia().title();
        return 0xff000000 | (title == null ? colors.text() : title);
    }

    static void divider(GuiGraphics g, int x, int y, int width) {
        // Draws a strip 3 pixels tall starting one pixel above y, so the divider is centred on the
        // requested line.
        PlayerUiMaterials.ENCYCLOPEDIA_DIVIDER.draw(g, x, y - 1, width, 3);
    }

    static void tab(GuiGraphics g, int x, int y, int width, int height, boolean selected, boolean hovered) {
        // Selected is checked before hovered, so a selected tab under the cursor keeps its
        // selected look; row() follows the same order.
        GuiMaterial material = selected
                ? PlayerUiMaterials.ENCYCLOPEDIA_TAB_SELECTED
                : hovered
                ? PlayerUiMaterials.ENCYCLOPEDIA_TAB_HOVER
                : PlayerUiMaterials.ENCYCLOPEDIA_TAB_NORMAL;
        material.draw(g, x, y, width, height);
    }

    static void row(GuiGraphics g, int x, int y, int width, int height, boolean selected, boolean hovered) {
        GuiMaterial material = selected
                ? PlayerUiMaterials.ENCYCLOPEDIA_ROW_SELECTED
                : hovered
                ? PlayerUiMaterials.ENCYCLOPEDIA_ROW_HOVER
                : PlayerUiMaterials.ENCYCLOPEDIA_ROW_NORMAL;
        material.slice(g, x, y, width, height, ROW_TEXT_INSET, 10, 2, 10, -1);
    }

    static void unread(GuiGraphics g, int right, int y) {
        QuestBookMaterials.FIRST_REWARD.draw(g, right - 7, y + 1);
    }

    static void imageFrame(GuiGraphics g, int x, int y, int width, int height, int inset) {
        // Grows the box by inset on every side so the image fills the inner area, with inset
        // passed as all four slice borders.
        PlayerUiMaterials.ENCYCLOPEDIA_MEDIA_FRAME.slice(
                g, x - inset, y - inset, width + inset * 2, height + inset * 2, inset, inset, inset, inset, -1
        );
    }
}
