/*
 * Base for quest book screens that attaches tooltip lines to widgets and draws at most one book
 * tooltip per frame. Subclasses register lines with describe, keyed by widget identity. m_7856_
 * drops every registration and resets the tooltip, so lines must be registered again after each
 * m_7856_ call. renderBookTooltip prefers caller-supplied fallback lines. Otherwise it searches
 * the children for a visible described widget that is under the pointer or focused. The tooltip
 * anchors at the pointer, or below a focused widget.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.quest.render.QuestTooltip;
import net.evvavo.shels_quest_book.client.ui.widget.PointerCapture;

abstract class QuestBookScreen extends Screen {
    /**
     * An identity map, so two widgets that compare equal still keep separate lines; keys are the
     * exact instances passed to describe.
     */
    private final Map<AbstractWidget, List<Component>> descriptions = new IdentityHashMap<>();
    private final QuestTooltip bookTooltip = new QuestTooltip();

    protected QuestBookScreen(Component title) {
        super(title);
    }

    @Override
    protected void m_7856_() {
        descriptions.clear();
        bookTooltip.reset();
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // PointerCapture.release gets the first chance at the release, and the superclass sees it
        // only when that returns false.
        return PointerCapture.release(this, mouseX, mouseY, button) || super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Returns the same widget so a constructor call can be wrapped inline; describing a widget
     * again replaces its earlier lines.
     */
    protected <T extends AbstractWidget> T describe(T widget, Component... lines) {
        descriptions.put(widget, List.of(lines));
        return widget;
    }

    protected void renderBookTooltip(GuiGraphics graphics, int mouseX, int mouseY, double scale, List<Component> fallback) {
        // Negative coordinates mean there is no usable pointer, as when QuestFilterScreen passes
        // -1,000,000, so the tooltip is reset instead of drawn.
        if (mouseX < 0 || mouseY < 0) {
            bookTooltip.reset();
            return;
        }
        List<Component> lines = fallback;
        int anchorX = mouseX;
        int anchorY = mouseY;
        if (lines.isEmpty()) {
            for (GuiEventListener child : m_6702_()) {
                if (!(child instanceof AbstractWidget widget) || !widget.f_93624_) continue;
                boolean focused = widget.m_93696_() && this.f_96541_.m_264529_().m_264505_();
                // The pointer is in screen pixels and widget bounds are in book units, so it is
                // divided by scale first; pointer 300 at scale 1.5 tests 200.
                if (!widget.m_5953_(mouseX / scale, mouseY / scale) && !focused) continue;
                // A matching widget with no lines does not end the search; later children are
                // still checked.
                lines = descriptions.getOrDefault(widget, List.of());
                if (!lines.isEmpty()) {
                    if (focused) {
                        // A focused widget anchors at its bottom centre converted back to screen
                        // pixels: x 100, width 40, y 50, height 20 at scale 2 give (240, 140).
                        anchorX = (int) Math.round((widget.m_252754_() + widget.m_5711_() / 2.0) * scale);
                        anchorY = (int) Math.round((widget.m_252907_() + widget.m_93694_()) * scale);
                    }
                    break;
                }
            }
        }
        bookTooltip.render(graphics, f_96547_, lines, anchorX, anchorY, f_96543_, f_96544_, (float) scale);
    }
}
