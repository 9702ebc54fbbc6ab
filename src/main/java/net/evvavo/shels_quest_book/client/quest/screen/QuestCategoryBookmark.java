/*
 * Bookmark-tab button that switches the quest list to one primary category, to all categories
 * (null category) or to the completed view. The constructor chooses the label in that order of
 * precedence and turns the Runnable into the press handler. Rendering reads the current skin style
 * and colour set on every draw, so a skin change shows up without rebuilding the tab. A selected
 * tab is drawn taller, plays no press sound and gets an underline.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.quest.render.QuestCategoryColors;
import net.evvavo.shels_quest_book.client.quest.sound.QuestBookSounds;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.render.QuestSkinStyle;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;

class QuestCategoryBookmark extends Button {
    static final int WIDTH = 24;
    static final int HEIGHT = 20;
    /**
     * Only the drawn height; the constructor passes HEIGHT, so the widget's own size stays 20 even
     * while selected.
     */
    static final int SELECTED_HEIGHT = 23;
    private final QuestPrimaryCategory category;
    private final boolean completed;
    private final boolean selected;

    QuestCategoryBookmark(int x, int y, QuestPrimaryCategory category, boolean completed, boolean selected, Runnable action) {
        super(x, y, WIDTH, HEIGHT, Component.m_237115_(completed ? "quest.shels_quest_book.category.completed"
                : category == null ? "quest.shels_quest_book.category.all"
                : category.textKey()), button -> action.run(), f_252438_);
        this.category = category;
        this.completed = completed;
        this.selected = selected;
    }

    @Override
    public void m_7435_(SoundManager soundManager) {
        // Pressing the tab that is already selected makes no page-turn sound.
        if (!selected) QuestBookSounds.pageTurn(soundManager);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The fill and dimmer follow the drawn height, 23 rows when selected and 20 otherwise.
        int bottom = m_252907_() + (selected ? SELECTED_HEIGHT : HEIGHT);
        QuestSkinStyle.Bookmark style = UiSkins.questStyle().bookmark();
        boolean highlighted = selected || m_198029_();
        QuestBookColors.Bookmarks colors = QuestBookColors.current().bookmarks();
        (selected ? QuestBookMaterials.BOOKMARK_FRAME_SELECTED : QuestBookMaterials.BOOKMARK_FRAME)
                .draw(graphics, m_252754_(), m_252907_());
        // TEXTURE style relies on the frame texture alone and skips the fill, dimmer and
        // underline.
        if (style != QuestSkinStyle.Bookmark.TEXTURE) {
            (selected ? QuestBookMaterials.BOOKMARK_FILL_SELECTED : QuestBookMaterials.BOOKMARK_FILL)
                    .draw(graphics, m_252754_(), m_252907_(), f_93618_, bottom - m_252907_(),
                    completed ? colors.completedFill() : 0xFF000000 | QuestCategoryColors.background(category));
            // The dimmer is inset one pixel on every side, so a 24-wide tab gets a 22-wide dimmer;
            // selected or hovered tabs stay undimmed.
            if (style == QuestSkinStyle.Bookmark.CATEGORY_FILL && !highlighted) {
                QuestBookMaterials.BOOKMARK_DIMMER.draw(graphics, m_252754_() + 1, m_252907_() + 1,
                        f_93618_ - 2, bottom - m_252907_() - 2);
            }
        }
        GuiIcons icon = completed ? GuiIcons.CATEGORY_COMPLETED
                : category == null ? GuiIcons.CATEGORY_ALL
                : category == QuestPrimaryCategory.MAIN ? GuiIcons.CATEGORY_MAIN
                : category == QuestPrimaryCategory.SIDE ? GuiIcons.CATEGORY_SIDE : GuiIcons.CATEGORY_OTHER;
        // Selection wins over hover when picking the icon colour.
        int iconColor = selected ? colors.selected() : highlighted ? colors.highlighted() : colors.icon();
        if (style == QuestSkinStyle.Bookmark.OUTLINE) {
            int hue = completed ? colors.completedIcon() : category == null ? iconColor : QuestCategoryColors.ornament(category);
            // OUTLINE keeps only the hue's RGB and sets alpha 0xFF when highlighted or 0xCD
            // otherwise, so hue 0x123456 on an idle tab becomes 0xCD123456.
            iconColor = (highlighted ? 0xFF000000 : 0xCD000000) | (hue & 0x00FFFFFF);
        }
        icon.drawQuestNavigation(graphics, m_252754_() + 8, m_252907_() + 6, iconColor);
        if (selected && style != QuestSkinStyle.Bookmark.TEXTURE) {
            QuestBookMaterials.BOOKMARK_LINE.draw(graphics, m_252754_() + 3, bottom - 3);
        }
    }
}
