/*
 * Draws one line of HUD text, shifting it back and forth within a fixed width when it is too long
 * to fit. Scroll state is kept per selection id and holds the text, the width and the start time
 * of the current cycle. That state is cleared whenever begin is called with a different context
 * string. The caller supplies the clock value `now`, and offset turns the time elapsed since the
 * start into a pixel shift.
 */
package net.evvavo.shels_quest_book.client.quest.hud;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;

/** HUD 单行文本：超出宽度时往返滚动；切换上下文时重置滚动状态。 */
public class QuestHudText {
    /**
     * Cached per row. A change of text or width replaces it, which restarts the scroll at the left
     * edge.
     */
    private record Scroll(String text, int width, long started) {}

    private final Map<String, Scroll> rows = new HashMap<>();
    private String context = "";

    /**
     * Call this before a frame's draws: a context that differs from the current one drops every
     * row's scroll state.
     */
    public void begin(String nextContext) {
        if (!context.equals(nextContext)) {
            reset();
            context = nextContext;
        }
    }

    public void reset() {
        rows.clear();
        context = "";
    }

    public void draw(
            GuiGraphics graphics,
            Font font,
            String selectionId,
            Component text,
            int x,
            int y,
            int width,
            int color,
            boolean rightAligned,
            boolean shadow,
            long now
    ) {
        if (width <= 0)
            return;

        var content = text.getString();
        var scroll = rows.get(selectionId);
        // Rebuilding on a text or width change means a new message never inherits a half-finished
        // scroll.
        if (scroll == null || !scroll.text().equals(content) || scroll.width() != width) {
            scroll = new Scroll(content, width, now);
            rows.put(selectionId, scroll);
        }

        var contentWidth = font.m_92852_(text);
        var distance = contentWidth - width;
        // Text that fits is drawn once without clipping, and is flushed right when rightAligned is
        // set.
        if (distance <= 0) {
            var left = rightAligned ? width - contentWidth : 0;
            FadingText.draw(graphics, font, text, x + left, y, color, shadow);
            return;
        }

        // The clip band extends one pixel above and two pixels below the line so that the glyph
        // edges survive. Each finally block pairs a call made before its try with its closing
        // call, even if drawing throws.
        ClipRegion.enable(graphics, x, y - 1, x + width, y + font.f_92710_ + 2);
        try {
            graphics.m_280168_().m_85836_();
            try {
                graphics.m_280168_().m_252880_(-offset(distance, now - scroll.started()), 0, 0);
                FadingText.draw(graphics, font, text, x, y, color, shadow);
            } finally {
                graphics.m_280168_().m_85849_();
            }
        } finally {
            graphics.m_280618_();
        }
    }

    /**
     * Returns the leftward shift for a cycle: a 1200 ms pause, a scroll out over `travel`, a 900
     * ms pause, then a scroll back. For example, distance 48 gives travel max(600, 2000) = 2000
     * and a cycle of 6100 ms, so elapsed 2200 gives 48*1000/2000 = 24. A negative elapsed value is
     * clamped to 0.
     */
    public static float offset(int distance, long elapsed) {
        if (distance <= 0)
            return 0;
        var travel = Math.max(600d, distance / 24d * 1000d);
        var cycle = 1200d + travel + 900d + travel;
        var progress = Math.max(0L, elapsed) % cycle;
        if (progress < 1200d)
            return 0;
        progress -= 1200d;
        if (progress < travel)
            return (float) (distance * progress / travel);
        progress -= travel;
        if (progress < 900d)
            return distance;
        return (float) (distance * (1d - (progress - 900d) / travel));
    }
}
