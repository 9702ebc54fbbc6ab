/*
 * Sets a GuiGraphics clip rectangle from coordinates in pose space and ends it on close. enable
 * transforms both corners by a matrix and rounds outward, so the clip covers at least the
 * transformed box. open does this for a UiRect and returns an AutoCloseable meant for
 * try-with-resources.
 */
package net.evvavo.shels_quest_book.client.ui.render;

import net.minecraft.client.gui.GuiGraphics;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ClipRegion implements AutoCloseable {

    private final GuiGraphics graphics;

    /**
     * This guard makes repeated close calls end the clip only once.
     */
    private boolean closed;

    private ClipRegion(GuiGraphics graphics) {
        this.graphics = graphics;
    }

    public static void enable(GuiGraphics graphics, double x, double y, double right, double bottom) {
        // The current pose matrix is used, so the rectangle follows any translate or scale already
        // pushed.
        enable(graphics, graphics.m_280168_().m_85850_().m_252922_(), x, y, right, bottom);
    }

    public static void enable(GuiGraphics graphics, Matrix4f transform, double x, double y,
                              double right, double bottom) {
        // Min and max are taken after transforming because a negative scale can swap the corners.
        // floor and ceil round outward, so x from 1.5 to 10.2 clips 1 to 11.
        var first = new Vector3f((float) x, (float) y, 0).mulPosition(transform);
        var second = new Vector3f((float) right, (float) bottom, 0).mulPosition(transform);
        graphics.m_280588_(
                (int) Math.floor(Math.min(first.x(), second.x())),
                (int) Math.floor(Math.min(first.y(), second.y())),
                (int) Math.ceil(Math.max(first.x(), second.x())),
                (int) Math.ceil(Math.max(first.y(), second.y())));
    }

    public static ClipRegion open(GuiGraphics graphics, UiRect rectangle) {
        enable(graphics, rectangle.x(), rectangle.y(), rectangle.right(), rectangle.bottom());
        return new ClipRegion(graphics);
    }

    @Override
    public void close() {
        if (!closed) {
            graphics.m_280262_();
            graphics.m_280618_();
            closed = true;
        }
    }
}
