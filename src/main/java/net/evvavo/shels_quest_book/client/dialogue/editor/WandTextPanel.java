/*
 * A scrollable, read-only text preview for the dialogue editor. text() rebuilds the line list and
 * returns the scroll offset to zero through the ScrollPanel. Each render re-lays out the panel and
 * its 7-pixel scrollbar, then draws only the rows that fall inside the widget. Mouse, wheel and
 * arrow or page keys all move the same ScrollPanel, and each handler copies panel.value() (or the
 * result of panel.reset) back into scroll.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.PointerCapture;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import org.lwjgl.glfw.GLFW;

class WandTextPanel extends AbstractWidget implements PointerCapture {
    /**
     * Starts empty, so render and the content height are valid before text() is first called.
     */
    private List<FormattedCharSequence> lines = List.of();
    private double scroll;
    private final ScrollPanel panel = new ScrollPanel(false);

    WandTextPanel(int x, int y, int width, int height) {
        super(x, y, width, height, WandScreen.label("preview"));
    }

    void text(Component text) {
        m_93666_(text);
        // The wrap limit is f_93618_ minus 24, floored at 1, so a very narrow widget still gets a
        // positive width.
        lines = Minecraft.m_91087_().f_91062_.m_92923_(text, Math.max(1, f_93618_ - 24));
        scroll = panel.reset(0);
    }

    private void layoutPanel() {
        // Content height is 13 pixels per line plus 16 for the 8-pixel top and bottom margins; for
        // example, 5 lines give 81.
        panel.layout(new UiRect(m_252754_(), m_252907_(), f_93618_, f_93619_), lines.size() * 13 + 16.0);
        // Both rectangles are the same 7-pixel column on the right edge, spanning the full height.
        panel.scrollbar().layout(new UiRect(m_252754_() + f_93618_ - 7, m_252907_(), 7, f_93619_),
                new UiRect(m_252754_() + f_93618_ - 7, m_252907_(), 7, f_93619_), 18);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF111923);
        // Layout runs on every frame, so a new line count or a moved widget takes effect without
        // any extra call.
        layoutPanel();
        scroll = panel.value();
        try (ScrollPanel.Content content = panel.content(graphics, 0)) {
            for (int index = 0; index < lines.size(); index++) {
                int y = m_252907_() + 8 + index * 13 - (int) scroll;
                // Each row is treated as 9 pixels tall, and a row is drawn if any part of it
                // overlaps the widget's vertical range.
                if (y + 9 > m_252907_() && y < m_252907_() + f_93619_) {
                    graphics.m_280649_(Minecraft.m_91087_().f_91062_, lines.get(index), m_252754_() + 8, y,
                            0xECE9DF, false);
                }
            }
        }
        panel.scrollbar().render(graphics, ScrollbarSkins.EDITOR, mouseX, mouseY, true);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // A left click inside the widget is consumed even when the scrollbar does not take it, so
        // the click does not pass to widgets underneath.
        if (button == 0 && m_5953_(x, y)) {
            if (panel.scrollbar().press(x, y, button)) scroll = panel.value();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drag events only act while the scrollbar reports a drag in progress, which starts from a
        // press in the handler above.
        if (panel.scrollbar().dragging() && button == 0) {
            panel.scrollbar().dragTo(y);
            scroll = panel.value();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return button == 0 && panel.scrollbar().release();
    }

    @Override
    public boolean capturingPointer() {
        return panel.scrollbar().dragging();
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (!m_5953_(x, y)) return false;
        // One wheel notch of +1 scrolls 26 pixels up, since the delta is negated.
        panel.wheel(-delta * 26);
        scroll = panel.value();
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!m_93696_()) return false;
        if (key != GLFW.GLFW_KEY_UP && key != GLFW.GLFW_KEY_DOWN
                && key != GLFW.GLFW_KEY_PAGE_UP && key != GLFW.GLFW_KEY_PAGE_DOWN) {
            return false;
        }
        // Page keys move by the height minus 20; for a 120-pixel panel that is 100 pixels. Arrow
        // keys move 26 pixels.
        double step = key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN ? f_93619_ - 20 : 26;
        scroll = panel.reset(scroll + (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_PAGE_DOWN
                ? step
                : -step));
        return true;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }

}
