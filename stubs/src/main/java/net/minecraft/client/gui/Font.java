// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures text at a fixed width per character ({@link #CHAR_WIDTH} px; a line break has no width)
 * and a line height of 9 px, and splits text to a width for real: at the last space that fits, or
 * inside a word longer than the width, and at every line break. Styles are kept on the split lines.
 */
public class Font {
    /**
     * Every character gets this width, where Minecraft's font gives each glyph its own, e.g.
     * narrower for i.
     */
    private static final int CHAR_WIDTH = 6;

    public final int f_92710_ = 9;

    private static int width(int codepoint) {
        return codepoint == '\n' ? 0 : CHAR_WIDTH;
    }

    /** Measures styled text a character at a time, at this font's widths. */
    public StringSplitter m_92865_() {
        // The style is ignored, where Minecraft widens each bold character by a pixel.
        return new StringSplitter((codepoint, style) -> width(codepoint));
    }

    /** Width of a string. */
    public int m_92895_(String text) {
        if (text == null) return 0;
        // Counts § codes as characters, where Minecraft skips formatting codes when measuring a
        // string.
        return text.codePoints().map(Font::width).sum();
    }

    /** Width of a text (a component or a plain text). */
    public int m_92852_(FormattedText text) {
        return text == null ? 0 : m_92895_(text.getString());
    }

    /** Width of a line of styled characters. */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(plain(text));
    }

    /** The longest start of the string that fits in the width. */
    public String m_92834_(String text, int width) {
        int used = 0;
        int end = 0;
        while (end < text.length()) {
            int codepoint = text.codePointAt(end);
            used += width(codepoint);
            if (used > width) break;
            end += Character.charCount(codepoint);
        }
        return text.substring(0, end);
    }

    /** The longest start of the text that fits in the width, with its styles. */
    public FormattedText m_92854_(FormattedText text, int width) {
        List<StyledChar> chars = chars(text);
        int used = 0;
        int end = 0;
        while (end < chars.size()) {
            used += width(chars.get(end).codepoint());
            if (used > width) break;
            end++;
        }
        List<StyledChar> kept = chars.subList(0, end);
        MutableComponent result = Component.m_237119_();
        for (Run run : runs(kept)) result.m_7220_(Component.m_237113_(run.text()).m_130938_(style -> run.style()));
        return result;
    }

    /** Splits the text to lines no wider than the width (a word longer than the width is cut). */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<StyledChar> chars = chars(text);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int lastSpace = -1;
        int used = 0;
        int index = 0;
        while (index < chars.size()) {
            int codepoint = chars.get(index).codepoint();
            if (codepoint == '\n') {
                lines.add(line(chars.subList(start, index)));
                start = index + 1;
                lastSpace = -1;
                used = 0;
                index++;
                continue;
            }
            if (codepoint == ' ') lastSpace = index;
            int next = used + width(codepoint);
            if (next > width && index > start) {
                if (lastSpace > start) {
                    lines.add(line(chars.subList(start, lastSpace)));
                    start = lastSpace + 1;
                } else {
                    lines.add(line(chars.subList(start, index)));
                    start = index;
                }
                lastSpace = -1;
                used = 0;
                if (start > index) {
                    // The line broke at this very space, which is dropped.
                    index = start;
                    continue;
                }
                for (int i = start; i < index; i++) used += width(chars.get(i).codepoint());
                continue;
            }
            used = next;
            index++;
        }
        if (start < chars.size() || lines.isEmpty() || chars.get(chars.size() - 1).codepoint() == '\n') {
            lines.add(line(chars.subList(start, chars.size())));
        }
        return lines;
    }

    /** The characters of a styled line, without styles. */
    static String plain(FormattedCharSequence text) {
        StringBuilder builder = new StringBuilder();
        text.m_13731_((position, style, codepoint) -> {
            builder.appendCodePoint(codepoint);
            return true;
        });
        return builder.toString();
    }

    private record StyledChar(Style style, int codepoint) {
    }

    private record Run(String text, Style style) {
    }

    private static List<StyledChar> chars(FormattedText text) {
        List<StyledChar> chars = new ArrayList<>();
        if (text == null) return chars;
        FormattedCharSequence sequence = text instanceof Component component
                ? component.m_7532_() : FormattedCharSequence.m_13714_(text.getString(), Style.f_131099_);
        sequence.m_13731_((position, style, codepoint) -> {
            chars.add(new StyledChar(style, codepoint));
            return true;
        });
        return chars;
    }

    private static List<Run> runs(List<StyledChar> chars) {
        List<Run> runs = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        Style style = null;
        for (StyledChar c : chars) {
            if (style != null && !style.equals(c.style())) {
                runs.add(new Run(builder.toString(), style));
                builder.setLength(0);
            }
            style = c.style();
            builder.appendCodePoint(c.codepoint());
        }
        if (style != null) runs.add(new Run(builder.toString(), style));
        return runs;
    }

    private static FormattedCharSequence line(List<StyledChar> chars) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        for (Run run : runs(chars)) parts.add(FormattedCharSequence.m_13714_(run.text(), run.style()));
        if (parts.isEmpty()) return FormattedCharSequence.m_13714_("", Style.f_131099_);
        if (parts.size() == 1) return parts.get(0);
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence part : copy) {
                if (!part.m_13731_(sink)) return false;
            }
            return true;
        };
    }
}
