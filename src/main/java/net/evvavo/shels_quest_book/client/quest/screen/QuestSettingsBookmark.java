/*
 * A fixed-size bookmark button for the quest book's settings. When marked selected, it draws the
 * selected material and icon colour and stays silent on click. Otherwise it switches between hover
 * and normal materials and plays a page-turn sound.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.quest.sound.QuestBookSounds;
import net.evvavo.shels_quest_book.client.render.GuiIcons;

class QuestSettingsBookmark extends Button {
    private final boolean selected;

    /**
     * Convenience constructor for the unselected bookmark shown on screens other than settings.
     */
    QuestSettingsBookmark(int x, int y, Runnable action) {
        this(x, y, false, action);
    }

    QuestSettingsBookmark(int x, int y, boolean selected, Runnable action) {
        super(x, y, 24, 20,
                Component.m_237115_("quest.shels_quest_book.settings.title"),
                button -> action.run(), f_252438_);
        this.selected = selected;
    }

    @Override
    public void m_7435_(SoundManager soundManager) {
        // Only an unselected bookmark plays the page-turn sound, so clicking the one already open
        // makes no sound.
        if (!selected) QuestBookSounds.pageTurn(soundManager);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        (selected
                ? QuestBookMaterials.SETTINGS_SELECTED
                : m_198029_() ? QuestBookMaterials.SETTINGS_HOVER : QuestBookMaterials.SETTINGS)
                .draw(graphics, m_252754_(), m_252907_());
        // Colours are taken from the current palette at every draw, so a palette change shows on
        // the next frame.
        QuestBookColors.Bookmarks colors = QuestBookColors.current().bookmarks();
        int iconColor = selected ? colors.selected() : colors.icon();
        GuiIcons.SETTINGS.drawQuestNavigation(graphics, m_252754_() + 8, m_252907_() + 6, iconColor);
    }
}
