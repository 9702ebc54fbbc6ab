// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled text laid out for drawing, read one code point at a time. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** Gives each code point with its style to sink; false when sink stopped the walk. */
    boolean m_13731_(FormattedCharSink sink);

    /** The text's code points, all with one style. */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int index = 0; index < text.length(); ) {
                // A lone surrogate passes as it is; Minecraft's StringDecomposer gives U+FFFD
                // instead.
                int codepoint = text.codePointAt(index);
                if (!sink.accept(index, style, codepoint)) return false;
                index += Character.charCount(codepoint);
            }
            return true;
        };
    }
}
