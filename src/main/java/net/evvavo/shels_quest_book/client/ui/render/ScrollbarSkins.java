/*
 * Supplies UiScrollbar.Painter implementations that draw a track and a thumb from the rectangles
 * the scrollbar passes in. EDITOR and ADMIN fill plain colours. shop, REWARD_POOL and paper draw
 * material frames and push a pose, so the thumb can sit at a fractional offset or be drawn at
 * device-pixel scale. Every painter that pushes a pose pops it before returning.
 */
package net.evvavo.shels_quest_book.client.ui.render;

import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.render.GuiMaterial;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.ui.widget.UiScrollbar;

public class ScrollbarSkins {

    private ScrollbarSkins() {
    }

    /**
     * Draws a dark track with a one-pixel line at the left edge. The thumb is inset from x+2 to
     * right-1 and is dimmed when overflowing is false. hovered is ignored.
     */
    public static final UiScrollbar.Painter EDITOR = (graphics, track, thumb, hovered, overflowing) -> {
        int x = (int) track.x();
        int y = (int) track.y();
        int right = (int) track.right();
        int bottom = (int) track.bottom();
        graphics.m_280509_(x, y, right, bottom, 0xFF0B1017);
        graphics.m_280509_(x, y, x + 1, bottom, 0xFF465563);
        graphics.m_280509_(x + 2, (int) thumb.y(), right - 1, (int) thumb.bottom(),
                overflowing ? 0xFF9BB1C3 : 0xFF3D4650);
    };

    /**
     * The thumb colour follows hovered, and overflowing is ignored.
     */
    public static final UiScrollbar.Painter ADMIN = (graphics, track, thumb, hovered, overflowing) -> {
        graphics.m_280509_((int) track.x(), (int) track.y(), (int) track.right(), (int) track.bottom(), 0xFF303A49);
        graphics.m_280509_((int) thumb.x(), (int) thumb.y(), (int) thumb.right(), (int) thumb.bottom(),
                hovered ? 0xFFE7C98B : 0xFF9B875F);
    };

    public static UiScrollbar.Painter shop(GuiMaterial rail, GuiMaterial handle) {
        return (graphics, track, thumb, hovered, overflowing) -> {
            rail.frame(graphics, (int) track.x(), (int) track.y(), (int) track.width(), (int) track.height());
            graphics.m_280168_().m_85836_();
            // The thumb is framed at floor(y), and the fractional part is applied as a
            // translation: a thumb at 40.6 is framed at 40 and shifted by 0.6, so it moves
            // smoothly between whole pixels. Its height is rounded and kept at least 1.
            graphics.m_280168_().m_85837_(0, thumb.y() - Math.floor(thumb.y()), 0);
            handle.frame(graphics, (int) thumb.x(), (int) Math.floor(thumb.y()), (int) thumb.width(),
                    Math.max(1, (int) Math.round(thumb.height())));
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
        };
    }

    public static final UiScrollbar.Painter REWARD_POOL = (graphics, track, thumb, hovered, overflowing) -> {
        PlayerUiMaterials.REWARDS_POOL_SCROLL_TRACK.draw(graphics, (int) track.x(), (int) track.y(),
                (int) track.width(), (int) track.height());
        graphics.m_280168_().m_85836_();
        // The pose is moved to thumb.y + 1 and the thumb is drawn at y 0, three wide, one unit
        // right of the track edge and two units shorter than the thumb, with a minimum of 1.
        graphics.m_280168_().m_85837_(0, thumb.y() + 1, 0);
        PlayerUiMaterials.REWARDS_POOL_SCROLL_THUMB.draw(graphics, (int) track.x() + 1, 0, 3,
                Math.max(1, (int) Math.round(thumb.height()) - 2));
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
    };

    public static UiScrollbar.Painter paper(double guiScale) {
        return (graphics, track, thumb, hovered, overflowing) -> {
            // Everything is computed in device pixels: coordinates are multiplied by guiScale and
            // the pose is scaled by 1/guiScale, so frame edges land on whole pixels. With guiScale
            // 3 the edge is 3 pixels.
            int edge = Math.max(1, (int) Math.round(guiScale));
            int left = (int) Math.round(track.x() * guiScale);
            // The width is at least two edges plus one pixel, which is 7 at guiScale 3.
            int right = left + Math.max(edge * 2 + 1, (int) Math.round(track.width() * guiScale));
            int top = (int) Math.round(track.y() * guiScale);
            int bottom = (int) Math.round(track.bottom() * guiScale);
            int knobTop = (int) Math.round(thumb.y() * guiScale);
            int knobBottom = (int) Math.round(thumb.bottom() * guiScale);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85841_((float) (1.0 / guiScale), (float) (1.0 / guiScale), 1.0F);
            QuestBookMaterials.SCROLL_TRACK.frame(graphics, left, top, right - left, bottom - top, edge);
            (hovered ? QuestBookMaterials.SCROLL_THUMB_HOVER : QuestBookMaterials.SCROLL_THUMB)
                    .frame(graphics, left, knobTop, right - left, knobBottom - knobTop, edge);
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
        };
    }
}
