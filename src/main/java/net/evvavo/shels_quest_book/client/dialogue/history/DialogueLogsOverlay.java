/*
 * Draws a full-screen, scrollable history view of a DialogueLog that a DialogueLogTransition
 * animates open and closed. layout runs on open and on every render: it converts the screen size
 * into scaled view units and wraps each log line's speaker and text into rows with precomputed y
 * and height. Rows are rebuilt only when the log revision or the wrap width changes. render draws
 * the rows through the ScrollPanel's content area. The mouse and key handlers map screen
 * coordinates through the viewport and drive the panel's scrollbar, content drag and scroll
 * motion. Every input handler returns true, so the overlay consumes each event it receives.
 */
package net.evvavo.shels_quest_book.client.dialogue.history;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.dialogue.animation.DialogueLogTransition;
import net.evvavo.shels_quest_book.client.quest.layout.QuestBookLayout;
import net.evvavo.shels_quest_book.client.render.EditorSounds;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.layout.UiViewport;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import org.lwjgl.glfw.GLFW;

public class DialogueLogsOverlay {
    /**
     * Vertical step, in view units, between wrapped lines, both when sizing rows and when drawing
     * them.
     */
    private static final int LINE_HEIGHT = 13;
    /**
     * View-space y where the scrollable area starts; row positions are measured from just below
     * it.
     */
    private static final int TOP = 56;
    private final DialogueLog log;
    /**
     * One log line wrapped for drawing: y is its top in content space and height covers its
     * tallest column plus padding.
     */
    private record Row(DialogueLog.Line line, List<FormattedCharSequence> speaker, List<FormattedCharSequence> text, int y, int height) {
    }

    private final ScrollPanel panel = new ScrollPanel();
    private UiViewport viewport = new UiViewport(1.0);
    private List<Row> rows = List.of();
    private final DialogueLogTransition transition = new DialogueLogTransition();
    private boolean draggingContent;
    /**
     * -1 differs from every revision the log reaches by counting up from zero, so the first layout
     * always wraps rows.
     */
    private long revision = -1L;
    /**
     * Pointer y and scroll value captured when a content drag begins; mouseDragged scrolls
     * relative to them.
     */
    private double grabY;
    private double grabScroll;
    /**
     * View dimensions and column edges in scaled units, recomputed by every layout call.
     */
    private int viewWidth;
    private int viewHeight;
    private int left;
    private int right;
    private int textX;
    private int bottom;
    private int wrappedWidth;

    public DialogueLogsOverlay(DialogueLog log) {
        this.log = log;
    }

    public static Component label(String key) {
        return Component.m_237115_("dialogue.shels_quest_book.logs." + key);
    }

    public boolean isOpen() {
        return transition.active();
    }

    public DialogueLogTransition.Frame frame(long now) {
        return transition.frame(now);
    }

    public void open(int width, int height, double guiScale, Font font) {
        transition.open(System.nanoTime());
        // Forcing a stale revision makes layout rewrap every row on open, even if the log itself
        // has not changed.
        revision = -1L;
        layout(width, height, guiScale, font);
        // Opening starts scrolled to the maximum, so the newest lines are in view.
        panel.reset(panel.motion().maximum());
    }

    /**
     * Unlike close, this calls transition.hide without a timestamp; both drop any scrollbar or
     * content drag so a release is not needed later.
     */
    public void hide() {
        transition.hide();
        draggingContent = false;
        panel.scrollbar().release();
        panel.motion().endDrag();
    }

    public void close() {
        transition.close(System.nanoTime());
        draggingContent = false;
        panel.scrollbar().release();
        panel.motion().endDrag();
    }

    private void layout(int width, int height, double guiScale, Font font) {
        double scale = QuestBookLayout.of(width, height, guiScale).scale();
        viewport = new UiViewport(scale);
        // Screen size is divided by the layout scale, e.g. a width of 1920 at scale 3 gives a view
        // width of 640.
        viewWidth = (int) Math.floor(width / scale);
        viewHeight = (int) Math.floor(height / scale);
        // For view width 640: left = 64, right = 576, nameWidth = 102, textX = 188, and textWidth
        // becomes 373.
        left = Math.max(24, Math.min(80, viewWidth / 10));
        right = viewWidth - left;
        int nameWidth = Math.max(72, Math.min(144, (right - left) / 5));
        textX = left + nameWidth + 22;
        bottom = viewHeight - 35;
        // Measured before the panel is laid out again, so it reflects the old maximum; the 0.1
        // tolerance absorbs rounding.
        boolean atBottom = panel.value() >= panel.motion().maximum() - 0.1;
        int textWidth = Math.max(1, right - textX - 15);
        // Wrapping is redone only when the log changed or the text column width changed.
        if (revision != log.revision() || wrappedWidth != textWidth) {
            ArrayList<Row> next = new ArrayList<>();
            int y = TOP + 8;
            for (DialogueLog.Line line : log.lines()) {
                List<FormattedCharSequence> speaker = font.m_92923_(line.speaker(), nameWidth - 8);
                List<FormattedCharSequence> text = font.m_92923_(line.text(), textWidth);
                // The taller column sets the height, e.g. one speaker line and three text lines
                // give 3 * 13 + 22 = 61; even empty text takes one line.
                int rowHeight = Math.max(1, Math.max(speaker.size(), text.size())) * LINE_HEIGHT + 22;
                next.add(new Row(line, speaker, text, y, rowHeight));
                y += rowHeight;
            }
            rows = List.copyOf(next);
            revision = log.revision();
            wrappedWidth = textWidth;
        }
        // end is the bottom of the last row, so the content height passed to the panel is end -
        // TOP (zero when empty).
        int end = rows.isEmpty() ? TOP : rows.get(rows.size() - 1).y() + rows.get(rows.size() - 1).height();
        double previousMaximum = panel.motion().maximum();
        panel.layout(UiRect.edges(left, TOP, right, bottom), end - TOP);
        // If the view sat at the bottom and the content height changed, it stays pinned to the new
        // bottom.
        if (atBottom && previousMaximum != panel.motion().maximum()) {
            panel.reset(panel.motion().maximum());
        }
        // The drawn track is 3 units wide, while the second, 15-unit-wide rectangle around it is
        // passed alongside it.
        panel.scrollbar().layout(UiRect.edges(right + 9, TOP, right + 12, bottom),
                UiRect.edges(right + 3, TOP, right + 18, bottom), 22);
    }

    private static int fade(int color, float alpha) {
        // Scales only the alpha byte and keeps RGB, e.g. 0xB3000000 at 0.5 gives 179 * 0.5 rounded
        // to 90, i.e. 0x5A000000.
        return Math.round((color >>> 24) * alpha) << 24 | (color & 0xFFFFFF);
    }

    public void render(GuiGraphics graphics, Font font, int width, int height, double guiScale, int mouseX, int mouseY, long now, DialogueLogTransition.Frame frame) {
        if (!isOpen()) {
            return;
        }
        layout(width, height, guiScale, font);
        panel.update(now);
        // Mouse position in view units, to compare with closeBounds and the scrollbar.
        int mx = (int) viewport.localX(mouseX);
        int my = (int) viewport.localY(mouseY);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 400.0f);
        PlayerUiMaterials.COMMON_SOLID_GRAY.draw(graphics, 0, 0, width, height, fade(0xB3000000, frame.background()));
        float alpha = frame.content();
        // Early in the opening animation, below 0.02 content alpha, only the dimmed background is
        // drawn.
        if (alpha < 0.02f) {
            graphics.m_280168_().m_85849_();
            return;
        }
        viewport.push(graphics);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, 24f, 0f);
        graphics.m_280168_().m_85841_(1.2f, 1.2f, 1f);
        FadingText.draw(graphics, font, label("title"), 0, 0, fade(0xFFFFFFFF, alpha), false);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();

        // Hovering the exit icon's bounds draws it in full white instead of grey.
        boolean hover = closeBounds().contains(mx, my);
        GuiIcons.EXIT.draw(graphics, viewWidth - 23, 15, fade(hover ? 0xFFFFFFFF : 0xFFCCCCCC, alpha));
        try (ScrollPanel.Content content = panel.content(graphics)) {
            for (Row row : rows) {
                // Rows outside the visible scroll window are skipped entirely.
                if (!panel.visible(row.y(), row.height())) {
                    continue;
                }
                // Player choices use the same gold for speaker and text so they stand out from
                // spoken lines.
                int speakerColor = row.line().choice() ? 0xFFFFD480 : 0xFFD4D4D4;
                int textColor = row.line().choice() ? 0xFFFFD480 : 0xFFF4F4F4;
                // Speaker and text columns both start 4 units below the row top and step down
                // independently.
                int y = row.y() + 4;
                for (FormattedCharSequence line : row.speaker()) {
                    FadingText.draw(graphics, font, line, left + 3, y, fade(speakerColor, alpha), true);
                    y += LINE_HEIGHT;
                }
                y = row.y() + 4;
                for (FormattedCharSequence line : row.text()) {
                    FadingText.draw(graphics, font, line, textX, y, fade(textColor, alpha), true);
                    y += LINE_HEIGHT;
                }
                // Separator sits 7 units above the row bottom, inside the 22 units of row padding.
                PlayerUiMaterials.COMMON_SOLID_GRAY.draw(graphics, left, row.y() + row.height() - 7, right - left, 1, fade(0x18FFFFFF, alpha));
            }
            // With no rows, only the centered empty-log label is shown.
            if (rows.isEmpty()) FadingText.centered(graphics, font, label("empty"), viewWidth / 2, TOP + 36, fade(0xFFCCCCCC, alpha));
        }
        panel.scrollbar().render(graphics, (g, track, thumb, highlighted, scrollable) -> {
            PlayerUiMaterials.COMMON_SOLID_GRAY.draw(g, (int) track.x(), (int) track.y(), (int) track.width(), (int) track.height(), fade(0x35FFFFFF, alpha));
            g.m_280168_().m_85836_();
            // The thumb is drawn at y 0 and moved by its fractional y, so its position is not
            // rounded to whole units.
            g.m_280168_().m_85837_(0.0, thumb.y(), 0.0);
            PlayerUiMaterials.COMMON_SOLID_GRAY.draw(g, (int) thumb.x(), 0, (int) thumb.width(), Math.max(1, (int) Math.round(thumb.height())), fade(highlighted ? 0xFFFFFFFF : 0xFFBBBBBB, alpha));
            g.m_280262_();
            g.m_280168_().m_85849_();
        }, mx, my, false);
        PlayerUiMaterials.COMMON_SOLID_GRAY.draw(graphics, left, TOP - 4, right - left, 1, fade(0x55FFFFFF, alpha));
        PlayerUiMaterials.COMMON_SOLID_GRAY.draw(graphics, left, bottom + 3, right - left, 1, fade(0x55FFFFFF, alpha));
        FadingText.draw(graphics, font, label("controls"), left, viewHeight - 19, fade(0xFFBDBDBD, alpha), false);
        viewport.pop(graphics);
        graphics.m_280168_().m_85849_();
    }

    private UiRect closeBounds() {
        return new UiRect(viewWidth - 30, 8, 24, 24);
    }

    public boolean mouseClicked(double x, double y, int button) {
        // While closing, clicks are swallowed without effect.
        if (transition.closing()) {
            return true;
        }
        double lx = viewport.localX(x);
        double ly = viewport.localY(y);
        if (button == 0 && closeBounds().contains(lx, ly)) {
            EditorSounds.click();
            close();
            return true;
        }
        if (panel.scrollbar().press(lx, ly, button)) {
            return true;
        }
        // Content dragging starts only when there is something to scroll, i.e. a positive maximum.
        if (button == 0 && panel.contains(lx, ly) && panel.motion().maximum() > 0) {
            draggingContent = true;
            grabY = ly;
            grabScroll = panel.value();
            panel.motion().beginDrag();
        }
        return true;
    }

    public boolean mouseDragged(double x, double y, int button) {
        if (button == 0 && !transition.closing()) {
            if (panel.scrollbar().dragging()) {
                panel.scrollbar().dragTo(viewport.localY(y));
            } else if (draggingContent) {
                // New scroll = grabScroll + (grabY - current y), e.g. grab at y 150 with scroll
                // 100, pointer now at 170, gives 80: content follows the pointer.
                panel.motion().dragContent(grabScroll + grabY - viewport.localY(y));
            }
        }
        return true;
    }

    public boolean mouseReleased(int button) {
        if (button == 0) {
            draggingContent = false;
            panel.scrollbar().release();
            panel.motion().endDrag();
        }
        return true;
    }

    public boolean mouseScrolled(double x, double y, double delta) {
        // Wheel input is ignored during a content drag; one notch (delta 1) scrolls up by 28.
        if (!transition.closing() && panel.contains(viewport.localX(x), viewport.localY(y)) && !draggingContent) {
            panel.wheel(-delta * 28.0);
        }
        return true;
    }

    public boolean keyPressed(int key) {
        if (transition.closing()) {
            return true;
        }
        switch (key) {
            // Escape starts the closing animation; arrow keys scroll by a fixed 26 units.
            case GLFW.GLFW_KEY_ESCAPE -> close();
            case GLFW.GLFW_KEY_UP -> panel.motion().scrollBy(-26);
            case GLFW.GLFW_KEY_DOWN -> panel.motion().scrollBy(26);
            // Page keys move by the visible height minus one line, e.g. bottom 325 gives 325 - 56
            // - 13 = 256.
            case GLFW.GLFW_KEY_PAGE_UP -> panel.motion().scrollBy(-(bottom - TOP - LINE_HEIGHT));
            case GLFW.GLFW_KEY_PAGE_DOWN -> panel.motion().scrollBy(bottom - TOP - LINE_HEIGHT);
            case GLFW.GLFW_KEY_HOME -> panel.motion().scrollTo(0);
            case GLFW.GLFW_KEY_END -> panel.motion().scrollTo(panel.motion().maximum());
            default -> {
            }
        }
        return true;
    }
}
