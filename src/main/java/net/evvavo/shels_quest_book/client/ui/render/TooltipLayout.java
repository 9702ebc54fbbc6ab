/*
 * Wraps tooltip text into a title, taken from the first component, and a body, taken from the
 * rest. It trims both to fit the surface and records the resulting box size. of works in unscaled
 * units by dividing the surface size by scale. place then positions that box beside the mouse in
 * the same units, and TooltipRenderer rebuilds both each frame.
 */
package net.evvavo.shels_quest_book.client.ui.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;

public record TooltipLayout(List<FormattedCharSequence> title,
                            List<FormattedCharSequence> body,
                            int width,
                            int height,
                            int padding,
                            int lineHeight) {

    /**
     * text must hold at least one component, because index 0 is read without a check.
     */
    public static TooltipLayout of(Font font, List<Component> text,
                                   int surfaceWidth, int surfaceHeight, float scale) {
        int padding = 8;
        int margin = 6;
        int lineHeight = font.f_92710_ + 3;
        // The wrap width is capped at 260 and kept at least 1. A 400-wide surface at scale 2 gives
        // 200 minus 28, which is 172.
        int wrap = Math.min(260, Math.max(1,
                (int) (surfaceWidth / scale) - 2 * (padding + margin)));
        var title = new ArrayList<FormattedCharSequence>(font.m_92923_(text.get(0), wrap));
        var body = new ArrayList<FormattedCharSequence>();
        for (int index = 1; index < text.size(); index++) {
            body.addAll(font.m_92923_(text.get(index), wrap));
        }
        int linesBefore = title.size() + body.size();
        // This is how many lines fit after margins, padding and the 7-unit gap, with a minimum of
        // 1. At height 240, scale 1 and font height 9, lineHeight is 12 and the limit is
        // (240-28-7)/12 = 17.
        int maxLines = Math.max(1, ((int) (surfaceHeight / scale)
                - 2 * (margin + padding) - 7) / lineHeight);
        // The title is trimmed first and body lines are then dropped from the end, so the title
        // keeps the space.
        while (title.size() > maxLines) {
            title.remove(title.size() - 1);
        }
        while (title.size() + body.size() > maxLines) {
            body.remove(body.size() - 1);
        }
        // If any line was dropped, the last remaining line (in the body if any, otherwise in the
        // title) is replaced by an ellipsis.
        if (title.size() + body.size() < linesBefore) {
            var last = body.isEmpty() ? title : body;
            if (!last.isEmpty()) {
                last.set(last.size() - 1, Component.m_237113_("…").m_7532_());
            }
        }
        int widest = 0;
        for (var line : title) {
            widest = Math.max(widest, font.m_92724_(line));
        }
        for (var line : body) {
            widest = Math.max(widest, font.m_92724_(line));
        }
        // The height is padding on both sides plus the lines times lineHeight, minus the spacing
        // after the last line, plus the 7-unit title gap when a body exists.
        return new TooltipLayout(List.copyOf(title), List.copyOf(body),
                widest + 2 * padding,
                2 * padding + (title.size() + body.size()) * lineHeight - 3
                        + (body.isEmpty() ? 0 : 7),
                padding, lineHeight);
    }

    public UiRect place(int mouseX, int mouseY, int surfaceWidth, int surfaceHeight, float scale) {
        // The box first goes 10 right of and 12 below the mouse. It flips to the other side when
        // the box plus a 6-unit margin would overflow, and is then clamped inside that margin. If
        // the box is bigger than the surface, the lower bound of 6 wins.
        float x = mouseX / scale + 10;
        float y = mouseY / scale + 12;
        if (x + width + 6 > surfaceWidth / scale) {
            x = mouseX / scale - width - 10;
        }
        if (y + height + 6 > surfaceHeight / scale) {
            y = mouseY / scale - height - 10;
        }
        x = Math.max(6, Math.min(x, surfaceWidth / scale - width - 6));
        y = Math.max(6, Math.min(y, surfaceHeight / scale - height - 6));
        return new UiRect(x, y, width, height);
    }
}
