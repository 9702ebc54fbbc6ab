/*
 * Text box that draws its contents scaled by textScale. Rendering and clicks first translate and
 * scale the pose, then run the base widget with its position moved to 0,0 and its size divided by
 * the scale, restoring both afterwards. The localGeometry flag tells the overridden width and
 * character-position methods which coordinate space they are in.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.quest.widget.FlatEditBox;

class WandEditBox extends FlatEditBox {
    private final float textScale;
    private boolean localGeometry;

    WandEditBox(Font font, int x, int y, int width, int height, Component title, float textScale) {
        super(font, x, y, width, height, title);
        this.textScale = textScale;
    }

    @Override
    public int m_94210_() {
        // Outside local geometry the width is given in unscaled units: width 200, scale 0.5 and a
        // base padding of 8 give 400 − 8 = 392. A scale of 0 or below keeps the base result.
        if (localGeometry || textScale <= 0.0F) return super.m_94210_();
        int padding = f_93618_ - super.m_94210_();
        return Math.max(1, (int) (f_93618_ / textScale) - padding);
    }

    private <T> T withLocalGeometry(Supplier<T> action) {
        int x = m_252754_(), y = m_252907_(), width = f_93618_, height = f_93619_;
        m_252865_(0); m_253211_(0); f_93618_ = (int) (width / textScale); f_93619_ = (int) (height / textScale);
        localGeometry = true;
        // Restoring in finally puts the real position and size back even if the base call throws.
        try { return action.get(); }
        finally { localGeometry = false; m_252865_(x); m_253211_(y); f_93618_ = width; f_93619_ = height; }
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(textScale, textScale, 1.0F);
        try {
            withLocalGeometry(() -> {
                super.m_87963_(graphics, (int) ((mouseX - x) / textScale), (int) ((mouseY - y) / textScale),
                        partialTick); return null;
            });
        } finally { graphics.m_280168_().m_85849_(); }
    }
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        double x = (mouseX - m_252754_()) / textScale, y = (mouseY - m_252907_()) / textScale;
        withLocalGeometry(() -> { super.m_5716_(x, y); return null; });
    }
    @Override
    public int m_94211_(int character) {
        int local = super.m_94211_(character);
        // Outside local geometry the base result is rescaled around the widget's x: with x 100, a
        // local value of 140 and scale 0.5, the result is 120.
        return localGeometry ? local : m_252754_() + Math.round((local - m_252754_()) * textScale);
    }
}
