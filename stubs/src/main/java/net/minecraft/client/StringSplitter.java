// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures styled text a character at a time with the widths it is given. */
public class StringSplitter {
    private final WidthProvider widths;

    public StringSplitter(WidthProvider widths) {
        this.widths = widths;
    }

    /** The style of the character at x pixels into the line, or null past its end. */
    public Style m_92338_(FormattedCharSequence line, int x) {
        Style[] found = {null};
        float[] used = {0.0F};
        line.m_13731_((position, style, codepoint) -> {
            used[0] += widths.getWidth(codepoint, style);
            if (used[0] > x) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }

    /** The width of one character in a style. */
    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codepoint, Style style);
    }
}
