// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A slider holding a value from 0 to 1. A click or drag sets the value from the pointer's place
 * on the track (4 px in from either end); the left and right arrow keys move it a pixel's worth
 * while focused. A changed value is applied ({@link #m_5697_}); the message is updated
 * ({@link #m_5695_}) after every move.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    private void setFromPointer(double mouseX) {
        setSliderValue((mouseX - (m_252754_() + 4)) / (f_93618_ - 8));
    }

    private void setSliderValue(double value) {
        double previous = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (previous != f_93577_) m_5697_();
        m_5695_();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setFromPointer(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        setFromPointer(mouseX);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) return false;
        if (keyCode == 263 || keyCode == 262) {
            setSliderValue(f_93577_ + (keyCode == 263 ? -1.0 : 1.0) / (f_93618_ - 8));
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the message is drawn here, while the real slider also draws its track and handle.
        drawCenteredMessage(graphics);
    }
}
