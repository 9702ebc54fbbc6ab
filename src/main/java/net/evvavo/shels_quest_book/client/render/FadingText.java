package net.evvavo.shels_quest_book.client.render;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text that takes part in a surrounding fade: text whose alpha byte is nearly zero is not drawn at
 * all. Every draw in this file routes through ONE gate on the alpha byte: hidden text is not text.
 */
public class FadingText {
    private FadingText() {}

    /** Whether the text would produce output at all; the one gate the draws route through. */
    public static boolean visible(int argb) {
        // The unsigned shift reads the alpha byte as 0–255, so opaque colours, which are negative
        // ints, still pass. Alpha 0x00–0x03 counts as hidden: 0x03FFFFFF is skipped and 0x04FFFFFF
        // is drawn.
        return (argb >>> 24) > 0x03;
    }

    /** {@code GuiGraphics.drawString} that draws nothing while hidden. */
    public static int draw(GuiGraphics g, Font font, String text, int x, int y, int argb, boolean shadow) {
        // Hidden text returns 0 instead of the draw call's result. Callers that chain positions
        // from the return value get 0.
        return visible(argb) ? g.m_280056_(font, text, x, y, argb, shadow) : 0;
    }

    /** {@code GuiGraphics.drawString} (component variant) that draws nothing while hidden. */
    public static int draw(GuiGraphics g, Font font, Component text, int x, int y, int argb, boolean shadow) {
        return visible(argb) ? g.m_280614_(font, text, x, y, argb, shadow) : 0;
    }

    /** {@code GuiGraphics.drawString} (sequence variant) that draws nothing while hidden. */
    public static int draw(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        return visible(argb) ? g.m_280649_(font, text, x, y, argb, shadow) : 0;
    }

    /** {@code GuiGraphics.drawCenteredString} as a shadowed component, nothing while hidden. */
    public static void centered(GuiGraphics g, Font font, Component text, int x, int y, int argb) {
        // Centres with integer halving: width 15 at x 100 starts at 93. Always drawn with shadow.
        draw(g, font, text, x - font.m_92852_(text) / 2, y, argb, true);
    }

    /** {@code GuiGraphics.drawCenteredString} as a shadowed sequence, nothing while hidden. */
    public static void centered(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int argb) {
        draw(g, font, text, x - font.m_92724_(text) / 2, y, argb, true);
    }
}
