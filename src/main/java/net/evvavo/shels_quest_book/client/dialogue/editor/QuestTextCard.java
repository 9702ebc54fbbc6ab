/*
 * Draws a read-only card that previews one piece of quest text: a header band with the card title
 * and controls aligned to the right, the wrapped text body at 1.15 scale, and the key or a
 * placeholder on the bottom line. The static factories register the card with its WandScreen.
 * headerAction and headerIcon then place buttons from right to left, and each one reads and grows
 * headerControlsWidth. They must therefore be called after the factory, in order from the right
 * edge inward. The same reserved width also limits how far the header title may run.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;

class QuestTextCard extends AbstractWidget {
    private static final float PREVIEW_TEXT_SCALE = 1.15F;
    /** Line spacing of 12 text pixels, scaled by {@link #PREVIEW_TEXT_SCALE}. */
    private static final float LINE_HEIGHT_IN_TEXT_PIXELS = 13.799999F;

    private final WandScreen screen;
    private final String key;
    private final String original;
    /**
     * Pixels reserved at the card's right end for header controls. It starts at 16 and grows with
     * each header control, so the next control lands further left.
     */
    private int headerControlsWidth = 16;

    private QuestTextCard(WandScreen screen, Component title,
            String key, String original, int x, int y, int width, int height) {
        super(x, y, width, height, title);
        this.screen = screen;
        this.key = key;
        this.original = original;
    }

    static QuestTextCard add(WandScreen screen, Component title,
            String key, String original, int x, int y, int width, int height, Runnable edit) {
        QuestTextCard card = preview(screen, title, key, original, x, y, width, height);
        // The edit button spans from width - 94 to width - 6 of the card. Reserving 108 leaves
        // later header buttons a 6-pixel gap before it.
        card.headerControlsWidth = 108;
        screen.describe(screen.button(QuestAuthorScreen.q("edit_translation"),
                x + width - 94, y + 3, 88, edit), QuestAuthorScreen.q("help.edit_translation"));
        return card;
    }

    static QuestTextCard preview(WandScreen screen, Component title,
            String key, String original, int x, int y, int width, int height) {
        QuestTextCard card = new QuestTextCard(screen, title, key, original, x, y, width, height);
        screen.widget(card);
        return card;
    }

    void headerAction(Component label, Component explanation, Runnable action) {
        // Buttons are at least 88 wide, otherwise the scaled label width plus 12; for example, a
        // 100-pixel label at scale 1 gives 112.
        int width = Math.max(88, (int) Math.ceil(Minecraft.m_91087_().f_91062_.m_92852_(label)
                * screen.buttonTextScale(screen.controlHeight())) + 12);
        // Example with 108 reserved and a width of 88: x = cardX + cardWidth - 188, so the button
        // ends at cardWidth - 100, 6 pixels before the edit button.
        screen.describe(screen.button(label, m_252754_() + f_93618_ - headerControlsWidth
                - width + 8, m_252907_() + 3, width, action), explanation);
        headerControlsWidth += width + 6;
    }

    Button headerIcon(Component label, GuiIcons icon, Component explanation, Runnable action) {
        int x = m_252754_() + f_93618_ - headerControlsWidth - 12;
        // Centres a 20-pixel-high icon vertically in the header, whose height is controlHeight +
        // 6.
        int y = m_252907_() + (screen.controlHeight() + 6 - 20) / 2;
        Button button = screen.describe(screen.icon(label, icon, x, y, action), explanation);
        // 20 pixels for the icon plus a 6-pixel gap.
        headerControlsWidth += 26;
        return button;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        Font font = Minecraft.m_91087_().f_91062_;
        int headerHeight = screen.controlHeight() + 6;
        WandScreen.box(g, m_252754_(), m_252907_(), f_93618_, f_93619_);
        g.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1,
                m_252907_() + headerHeight, 0xFF354757);
        screen.drawText(g, m_6035_(), m_252754_() + 8,
                m_252907_() + (headerHeight - 12) / 2, 0xECE9DF, f_93618_ - headerControlsWidth);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(m_252754_() + 8f, m_252907_() + headerHeight + 5f, 0f);
        g.m_280168_().m_85841_(PREVIEW_TEXT_SCALE, PREVIEW_TEXT_SCALE, 1f);
        // The wrap width is in scaled text pixels, so the 16 pixels of side padding are removed
        // before dividing by the scale.
        int bodyWidth = (int) ((f_93618_ - 16) / PREVIEW_TEXT_SCALE);
        List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(
                original.isBlank() ? QuestAuthorScreen.q("empty_text").getString() : original), bodyWidth);
        float available = f_93619_ - headerHeight - 21;
        int visible = Math.max(0, (int) Math.floor(
                (available - 9.0F * PREVIEW_TEXT_SCALE)
                        / LINE_HEIGHT_IN_TEXT_PIXELS) + 1);
        // The clip rectangle is in the same translated and scaled coordinates as the text, so it
        // matches the wrap width and the body height.
        ClipRegion.enable(g, 0.0, 0.0, (f_93618_ - 16) / PREVIEW_TEXT_SCALE,
                Math.max(0f, (f_93619_ - headerHeight - 21) / PREVIEW_TEXT_SCALE));
        try {
            for (int i = 0; i < Math.min(lines.size(), visible); i++) {
                FormattedCharSequence line = lines.get(i);
                // When the text is cut off, the last visible line gets a block painted over its
                // final 8 scaled pixels, and an ellipsis is drawn on top.
                if (i == visible - 1 && lines.size() > visible) {
                    // A blank original shows the empty_text placeholder in the dimmer grey.
                    g.m_280649_(font, line, 0, i * 12, original.isBlank() ? 0xA5ADB7 : 0xECE9DF, false);
                    g.m_280509_((int) ((f_93618_ - 16) / PREVIEW_TEXT_SCALE) - 8, i * 12,
                            (int) ((f_93618_ - 16) / PREVIEW_TEXT_SCALE), i * 12 + 9, 0xFF111923);
                    g.m_280056_(font, "…", (int) ((f_93618_ - 16) / PREVIEW_TEXT_SCALE)
                            - 8, i * 12, 0xA5ADB7, false);
                } else {
                    g.m_280649_(font, line, 0, i * 12, original.isBlank() ? 0xA5ADB7 : 0xECE9DF, false);
                }
            }
        } finally {
            // Inside finally, so the clip is switched off even if drawing throws, and before the
            // pose is popped.
            g.m_280618_();
        }
        g.m_280168_().m_85849_();
        // A blank key shows the shop's no_key text when a shop author is present and literal_text
        // otherwise, shortened to the card's inner width.
        g.m_280614_(font, screen.shorten(Component.m_237113_(key.isBlank()
                ? (screen.shopAuthor() != null ? ShopAuthorScreen.s("no_key").getString()
                : QuestAuthorScreen.q("literal_text").getString()) : key), f_93618_ - 16),
                m_252754_() + 8, m_252907_() + f_93619_ - 13, 0xA5ADB7, false);
        if (f_93622_) screen.tooltip(Component.m_237113_(original)
                .m_130946_("\n").m_130946_(key));
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_().m_6881_().m_130946_(": " + original));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Returning false lets clicks pass through the card, so only its header buttons react.
        return false;
    }
}
