/*
 * Maps the inherited 0-to-1 position f_93577_ onto a configurable range with an optional step;
 * number() feeds both the label formatter and the change callback. select maps the pointer x,
 * minus the track insets, to a position and fires the change callback only when the position
 * actually moves. The dragging and applying flags make interacting() true while the user drives
 * the slider, and syncNumber does not overwrite the position during that time. capturingPointer
 * exposes dragging to PointerCapture.release, and drawing can be handed to a Painter.
 */
package net.evvavo.shels_quest_book.client.ui.widget;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/// 展示一个值的滑块控件。
/// 可以自行提供绘制回调、值变化回调和文本格式化。
public class ValueSlider extends AbstractSliderButton implements PointerCapture {

    @FunctionalInterface
    public interface Painter {

        void draw(GuiGraphics graphics, ValueSlider slider);
    }

    // 绘制回调
    private Painter painter;
    private double leftInset = 4, rightInset = 4;

    // 自行提供范围值，并将其映射为 0~1
    private double minimum, maximum = 1;
    private double step;
    // 值变化时的回调
    private DoubleConsumer change;
    private DoubleFunction<Component> formatter;

    private boolean dragging, applying;

    public ValueSlider(int x, int y, int width, int height, Component message, double initial) {
        super(x, y, width, height, message, initial);
    }

    // 根据提供的范围值设置滑块范围
    public ValueSlider range(double minimum, double maximum, double step) {
        this.minimum = minimum;
        // A maximum below minimum is raised to minimum, and a negative step becomes 0, which means
        // continuous values.
        this.maximum = Math.max(minimum, maximum);
        this.step = Math.max(0, step);
        return this;
    }

    // 绑定值变化回调与文本格式化
    public ValueSlider onChange(DoubleConsumer change, DoubleFunction<Component> formatter) {
        this.change = change;
        this.formatter = formatter;
        // Refreshes the label at once from the current position.
        m_5695_();
        return this;
    }

    // 绑定一个外部 UI 绘制回调
    public ValueSlider painter(Painter painter) {
        this.painter = painter;
        return this;
    }


    public ValueSlider trackInsets(double leftInset, double rightInset) {
        this.leftInset = leftInset;
        this.rightInset = rightInset;
        return this;
    }

    public double normalized() {
        return f_93577_;
    }

    public boolean interacting() {
        return dragging || applying;
    }

    @Override
    public boolean capturingPointer() {
        return dragging;
    }

    // 返回该滑块在其范围内的真实值（范围映射后）
    public double number() {
        var number = this.minimum + f_93577_ * (maximum - minimum);
        if (step > 0) {
            // With range 0 to 10, step 4 and position 1, round(2.5)*4 gives 12, and the clamp
            // below brings it back to 10. With step 3 and position 0.5, 5 snaps to 6.
            number = minimum + Math.round((number - minimum) / step) * step;
        }
        return Math.max(minimum, Math.min(maximum, number));
    }

    // 将外部值同步到UI滑块（设置滑块位置）
    public void syncNumber(double number) {
        if (!interacting()) {
            // A zero-width range pins the position to 0 and avoids dividing by zero. The label is
            // refreshed even while interacting.
            f_93577_ = maximum == minimum ? 0 : Math.max(0, Math.min(1, (number - minimum) / (maximum - minimum)));
        }
        m_5695_();
    }

    // 根据滑块的值更新滑块UI文本
    protected void m_5695_() {
        if (formatter != null) {
            m_93666_(formatter.apply(number()));
        }
    }

    // 将变化传递出去
    protected void m_5697_() {
        if (change != null) {
            change.accept(number());
        }
    }

    private void select(double mouseX) {
        var next = Math.max(0, Math.min(1,
                (mouseX - m_252754_() - leftInset) / Math.max(1, f_93618_ - leftInset - rightInset)));
        if (next != f_93577_) {
            f_93577_ = next;
            // While the callback runs, interacting() is true, so a syncNumber call made from
            // inside the callback cannot move the position.
            applying = true;
            try {
                m_5697_();
            } finally {
                applying = false;
            }
        }
        m_5695_();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        if (f_93623_) {
            // A drag starts only when f_93623_ is true.
            dragging = true;
            select(mouseX);
        }
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        if (f_93623_ && dragging) {
            select(mouseX);
        }
    }

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        // Clearing dragging first ends pointer capture before the inherited release handling runs.
        dragging = false;
        super.m_7691_(mouseX, mouseY);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!f_93623_) {
            return false;
        }
        // Any change callback reached through the inherited key handling sees interacting() as
        // true.
        applying = true;
        try {
            return super.m_7933_(key, scan, modifiers);
        } finally {
            applying = false;
        }
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // With no painter set, the inherited drawing is used.
        if (painter == null) {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
        } else {
            painter.draw(graphics, this);
        }
    }
}
