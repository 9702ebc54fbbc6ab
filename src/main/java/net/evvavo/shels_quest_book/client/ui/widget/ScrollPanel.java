/*
 * Couples a SmoothScroll offset with a UiScrollbar built on the same SmoothScroll instance, so
 * wheel input, thumb drags and reset all move one scroll value. layout must be called with the
 * viewport and the total content height before the scroll limit means anything. Each frame, update
 * advances the animation when animated, and content opens a clipped scope that shifts drawing up
 * by the offset. That Content must be closed to pop the pose and the clip, and contentY maps
 * pointer positions into the scrolled content.
 */
package net.evvavo.shels_quest_book.client.ui.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.evvavo.shels_quest_book.client.render.SmoothScroll;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;

/// 滚动面板
///
/// 包含：滚动条与内容区域
///
/// 皆以像素为单位
public class ScrollPanel {

    /**
     * Shared with the scrollbar, which reads its maximum and writes to it while dragging.
     */
    private final SmoothScroll motion = new SmoothScroll();
    private final UiScrollbar scrollbar;
    private final boolean animated;

    // 滚动区域
    private UiRect viewport = new UiRect(0, 0, 1, 1);

    public ScrollPanel() {
        // 默认开启动画
        this(true);
    }

    public ScrollPanel(boolean animate) {
        this.animated = animate;
        this.scrollbar = new UiScrollbar(motion, animate);
    }

    public SmoothScroll motion() {
        return motion;
    }

    public UiScrollbar scrollbar() {
        return scrollbar;
    }

    public UiRect viewport() {
        return viewport;
    }

    // 配置尺寸
    public void layout(UiRect viewport, double contentHeight) {
        this.viewport = viewport;
        // The scroll limit is content height minus viewport height, floored at zero: content 300
        // in a 120 viewport gives 180, and content 80 gives 0, so nothing scrolls.
        motion.bounds(Math.max(0, contentHeight - viewport.height()), viewport.height());
        if (!animated) {
            // Without animation the offset is clamped down at once, so shrinking content cannot
            // leave it past the new maximum.
            motion.jumpTo(Math.min(motion.maximum(), motion.value()));
        }
    }

    /// 获取当前滚动的像素量
    public double value() {
        return motion.value();
    }

    // 0 - maximum
    public double update(long now) {
        return animated ? motion.update(now) : motion.value();
    }

    // 将滚动位置立即设置为 target，并钳制到 [0, maximum]
    public double reset(double target) {
        return motion.jumpTo(Math.max(0, Math.min(motion.maximum(), target)));
    }

    // 按delta滚动值
    public void wheel(double delta) {
        // Wheel input is ignored while the scrollbar thumb is being dragged.
        if (scrollbar.dragging()) {
            return;
        }
        if (animated) {
            motion.wheelBy(delta);
        } else {
            // Goes through reset, so the jump is clamped to [0, maximum].
            reset(motion.value() + delta);
        }
    }

    // 光标坐标要通过此方法转换为内容坐标（去除滚动距离的影响）
    public double contentY(double viewportY) {
        return viewportY + motion.value();
    }

    // 判断坐标点是否在面板区域内
    public boolean contains(double viewportX, double viewportY) {
        return viewport.contains(viewportX, viewportY);
    }

    public boolean visible(double contentY, double height) {
        // Content coordinates become viewport coordinates by subtracting the offset before the
        // overlap test.
        return viewport.intersects(contentY - value(), contentY + height - value());
    }

    // 打开内容绘制作用域
    public Content content(GuiGraphics graphics) {
        return content(graphics, value());
    }

    // 打开内容绘制作用域
    public Content content(GuiGraphics graphics, double offset) {
        var clip = ClipRegion.open(graphics, viewport);

        // 将内容垂直偏移 -offset，实现内容滚动效果
        graphics.m_280168_().m_85836_();
        // The push comes first so that the pop in Content.close undoes only this translation.
        graphics.m_280168_().m_85837_(0, -offset, 0);

        return new Content(graphics, clip);
    }

    /**
     * 管理内容区域的裁剪和变换，确保在作用域结束后正确清理资源
     */
    public static class Content implements AutoCloseable {

        private final GuiGraphics graphics;
        private final ClipRegion clip;
        private boolean closed;

        private Content(GuiGraphics graphics, ClipRegion clip) {
            this.graphics = graphics;
            this.clip = clip;
        }

        // 关闭作用域，提交已绘制内容并重置变换
        @Override
        public void close() {
            // A second close does nothing, so the pose and the clip are never popped twice.
            if (closed) return;

            graphics.m_280262_();
            graphics.m_280168_().m_85849_(); // 弹出POSE
            clip.close(); // 关闭裁剪区域作用域
            closed = true;
        }
    }
}
