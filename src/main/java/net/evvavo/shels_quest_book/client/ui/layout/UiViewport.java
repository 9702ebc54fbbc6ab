/*
 * Converts between screen coordinates and a local space that is scaled by scale and offset by
 * originX/originY, and applies the same transform to a GuiGraphics pose.
 */
package net.evvavo.shels_quest_book.client.ui.layout;

import net.minecraft.client.gui.GuiGraphics;

public record UiViewport(double scale, double originX, double originY) {

    public UiViewport(double scale) {
        this(scale, 0, 0);
    }

    /**
     * This is the inverse of screenX: with scale 2 and originX 10, screen 30 maps to local 10, and
     * local 10 maps back to 30.
     */
    public double localX(double screen) {
        return (screen - originX) / scale;
    }

    public double localY(double screen) {
        return (screen - originY) / scale;
    }

    /**
     * Distances ignore the origin, so only the scale is divided out.
     */
    public double localDelta(double screen) {
        return screen / scale;
    }

    public double screenX(double local) {
        return originX + local * scale;
    }

    public double screenY(double local) {
        return originY + local * scale;
    }

    /**
     * Calls must be paired with pop. The translate comes before the scale, so the origin stays in
     * screen units.
     */
    public void push(GuiGraphics graphics) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(originX, originY, 0);
        graphics.m_280168_().m_85841_((float) scale, (float) scale, 1.0F);
    }

    public void pop(GuiGraphics graphics) {
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    }
}
