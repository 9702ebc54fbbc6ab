/*
 * Turns the shared SmoothScroll range into a draggable thumb inside a track rectangle. Thumb
 * height follows the visible fraction and is clamped between minimumThumb and the track height,
 * and SmoothScroll.thumb places it. press starts a drag only for the left button over the hit area
 * when there is something to scroll. dragTo then follows the pointer until release, and render
 * hands the geometry to an external Painter.
 */
package net.evvavo.shels_quest_book.client.ui.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.evvavo.shels_quest_book.client.render.SmoothScroll;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import org.lwjgl.glfw.GLFW;

/// 滚动条
public class UiScrollbar {

    private final SmoothScroll motion;
    private final boolean animated;

    // 滚动条轨道区域
    private UiRect track = new UiRect(0, 0, 1, 1);
    // 点击区域
    private UiRect hitArea = track;
    // 最小滑块高度
    private double minimumThumb = 18;
    // 拖拽时光标相对滑块顶部的偏移
    private double grab;

    private boolean dragging;

    public UiScrollbar(SmoothScroll motion, boolean animated) {
        this.motion = motion;
        this.animated = animated;
    }

    /// 设置滚动条布局
    /// @param track 滚动条轨道区域
    /// @param hitArea 点击区域
    /// @param minimumThumb 最小滑块高度
    public void layout(UiRect track, UiRect hitArea, double minimumThumb) {
        this.track = track;
        this.hitArea = hitArea;
        this.minimumThumb = minimumThumb;
    }

    // 计算滑块高度
    public double thumbHeight() {
        var height = track.height();
        // With a track of 100 and maximum 300, 100*100/400 gives 25, which is above 18. With
        // maximum 0 the result is 100, filling the track. The Math.max(1, ...) guards against
        // dividing by zero.
        return Math.min(height, Math.max(minimumThumb, height * height / Math.max(1, height + motion.maximum())));
    }

    // 计算滑块实际 UiRect
    public UiRect thumb() {
        var thumb = motion.thumb(track.y(), track.bottom(), thumbHeight());
        return new UiRect(track.x(), thumb.top(), track.width(), thumb.height());
    }

    public boolean dragging() {
        return dragging;
    }

    public boolean hovered(double x, double y) {
        return hitArea.contains(x, y);
    }

    // 开始拖拽处理
    // 鼠标坐标
    public boolean press(double x, double y, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || motion.maximum() <= 0 || !hovered(x, y)) {
            return false;
        }
        // 点在滑块上时保留偏移，否则以滑块中心对齐光标
        var thumb = thumb();
        // Grabbing the thumb keeps its offset, so the thumb does not jump; a press on the bare
        // track centres the thumb on the cursor.
        grab = y >= thumb.y() && y < thumb.bottom() ? y - thumb.y() : thumbHeight() / 2;
        dragging = true;
        // beginDrag runs before the first dragTo so that this very first position is applied as
        // part of the drag.
        motion.beginDrag();
        dragTo(y);
        return true;
    }

    // 更新拖拽
    public void dragTo(double y) {
        if (!dragging) {
            return;
        }
        if (animated) {
            // 平滑动画
            motion.dragThumb(y, track.y(), track.bottom(), thumbHeight(), grab);
        } else {
            // 立即跳转
            var travel = Math.max(1, track.height() - thumbHeight());
            // With a track at y 0 and height 100, a thumb of 25 and maximum 300, travel is 75. A
            // pointer at 40 with grab 12.5 gives 27.5/75*300, which is 110.
            motion.jumpTo(Math.max(0, Math.min(motion.maximum(), (y - track.y() - grab) / travel * motion.maximum())));
        }
    }

    // 释放拖拽状态
    public boolean release() {
        // Reports whether a drag was active, and calls endDrag only in that case.
        var release = dragging;
        dragging = false;
        if (release) {
            motion.endDrag();
        }
        return release;
    }

    // 提供 UI 绘制回调
    public void render(GuiGraphics graphics, Painter painter, double mouseX, double mouseY, boolean showEmpty) {
        // When there is nothing to scroll, the scrollbar is hidden unless showEmpty is set.
        if (!showEmpty && !(motion.maximum() > 0)) {
            return;
        }
        var active = dragging || hovered(mouseX, mouseY);
        painter.draw(graphics, track, thumb(), active, motion.maximum() > 0);
    }

    /**
     * Paints the track and thumb.
     */
    @FunctionalInterface
    public interface Painter {

        void draw(GuiGraphics graphics, UiRect track, UiRect thumb, boolean active, boolean scrollable);
    }
}
