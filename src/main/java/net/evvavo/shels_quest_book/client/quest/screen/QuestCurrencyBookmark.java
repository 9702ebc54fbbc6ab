/*
 * Draws the currency balance tab right-aligned to an anchor and returns the rectangle it covered.
 * Width comes from the widest compact number the font can produce plus 32, so the tab does not
 * change size as the balance changes.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.render.QuestSkinStyle;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.render.CompactNumber;

class QuestCurrencyBookmark {
    static final int HEIGHT = 20;
    private static final int BALANCE_INSET = 21;

    static UiRect draw(GuiGraphics graphics, Font font, int y, int anchorRight, int viewportRight,
                       QuestSkinStyle.CurrencyBookmark style, long balance) {
        int width = CompactNumber.maxWidth(font) + 32;
        int available = Math.max(0, viewportRight - anchorRight - 4);
        // A positive rightInset pulls the tab left of the anchor. Otherwise it overhangs past the
        // anchor by overhang, capped by the free space and by width - 4, so at least 4 pixels stay
        // left of the anchor; overhang 10 with 6 free gives offset 6.
        int offset = style.rightInset() > 0 ? -style.rightInset()
                : Math.min(Math.min(style.overhang(), available), width - 4);
        int x = anchorRight + offset - width;
        // With an embedded icon the fixed left cap spans the whole 21-pixel icon area; without one
        // the icon is drawn separately at (3, 2).
        int leftCap = style.embeddedIcon() ? BALANCE_INSET : 2;
        QuestBookMaterials.CURRENCY_BOOKMARK.slice(graphics, x, y, width, HEIGHT, leftCap, 0, 8, 0, 0xFFFFFFFF);
        if (!style.embeddedIcon()) {
            QuestBookMaterials.CURRENCY.draw(graphics, x + 3, y + 2);
        }
        graphics.m_280056_(font, CompactNumber.format(balance), x + BALANCE_INSET, y + 6,
                QuestBookColors.current().bookmarks().currency(), false);
        return new UiRect(x, y, width, HEIGHT);
    }
}
