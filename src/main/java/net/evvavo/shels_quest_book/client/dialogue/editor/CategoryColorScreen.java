/*
 * Edits one 24-bit 0xRRGGBB color through three linked editors: a saturation/brightness plane with
 * a hue strip, three per-channel RGB sliders, and a hex text box. All of them read and write the
 * shared color field and the hue, saturation and brightness floats. Palette input changes the HSV
 * floats and converts them to RGB in setHsv. Slider and reset input write RGB through setColor,
 * which derives HSV again. Either route then refreshes the hex box and the sliders. The caller's
 * consumer receives the color only when the apply button is pressed.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.ui.widget.ValueSlider;

class CategoryColorScreen extends QuestEditorScreen {

    /**
     * HSV components, each in 0..1. Hue can differ from the hue of color when saturation is zero,
     * because readHsv leaves it unchanged then.
     */
    private float hue;
    private float saturation;
    private float brightness;
    // 同步 HEX 文本框时抑制其自身输入回调。
    private boolean updatingHex;

    private final IntConsumer apply;
    /**
     * The color passed in at construction; the reset button restores it.
     */
    private final int original;
    /**
     * Packed RGB with no alpha byte; the drawing code ORs in 0xFF000000 to make it opaque.
     */
    private int color;

    private EditBox hex;
    private final List<ChannelSlider> sliders = new ArrayList<>();

    CategoryColorScreen(WandScreen parent, Component title, int color, IntConsumer apply) {
        super(parent, title);
        this.color = color;
        this.original = color;
        this.apply = apply;
        // Derives HSV before build runs, so the palette markers start at the passed color.
        readHsv();
    }

    @Override protected int panelWidth() { return 392; }
    @Override protected int panelHeight() { return 364; }

    @Override
    protected void build() {
        // Clearing keeps sync from reaching slider widgets left over from an earlier build pass.
        sliders.clear();
        widget(new ColorPalette(left + 14, top + 68, 230, 136, false));
        widget(new ColorPalette(left + 251, top + 68, 10, 136, true));
        for (int i = 0; i < 3; i++) {
            // Index i sets the channel (0 red, 1 green, 2 blue) and stacks the rows 24 px apart.
            ChannelSlider slider = new ChannelSlider(left + 14, top + 237 + i * 24, right - left - 28, i);
            sliders.add(slider);
            widget(slider);
        }
        hex = input(left + 268, top + 155, 100, 24, String.format("#%06X", color), "", value -> {
            // Partial or invalid text is ignored, and a leading '#' is optional: "3fa0c8" parses
            // to 0x3FA0C8. This path does not call syncEditors, so the box is not rewritten while
            // the user types.
            if (updatingHex || !value.matches("#?[0-9a-fA-F]{6}")) return;
            // 用户手动编辑时，滑块和取色板都从这里反向驱动。
            color = Integer.parseInt(value.replace("#", ""), 16);
            readHsv();
            sliders.forEach(ChannelSlider::sync);
        });
        hex.m_94199_(7);
        button(CategoryAuthorScreen.c("reset_color"),
                left + 268, top + 188, 100, () -> setColor(original));
        primaryButton("apply", footerActionEnd() - 100, footerButtonY(), 100, () -> {
            // This is the only place the consumer is called. Closing without pressing apply passes
            // nothing back.
            apply.accept(color);
            m_7379_();
        });
        footerBackButton();
    }

    // 只有饱和度大于 0 时才写回色相；灰色没有可靠色相，保留旧值避免拖动跳色相。
    private void readHsv() {
        // Splits out the R, G and B bytes. RGBtoHSB returns [hue, saturation, brightness], each in
        // 0..1.
        float[] values = Color.RGBtoHSB((color >> 16) & 255, (color >> 8) & 255, color & 255, null);
        if (values[1] > 0.0F) hue = values[0];
        saturation = values[1];
        brightness = values[2];
    }

    // 同步取色板、HEX 和三条通道条到同一真实色值；HEX 更新期间屏蔽自身回调。
    private void syncEditors() {
        // The finally block clears the flag even if setting the text throws. Otherwise later hex
        // edits would be ignored.
        updatingHex = true;
        try {
            if (hex != null) hex.m_94144_(String.format("#%06X", color));
        } finally {
            updatingHex = false;
        }
        sliders.forEach(ChannelSlider::sync);
    }

    // 面板交互属于隐式应用；色值立即反映在预览和文本框中，但保存仍需确认/应用。
    private void setColor(int next) {
        color = next;
        readHsv();
        syncEditors();
    }

    private void setHsv() {
        // 取色板内部以 HSV 驱动，面板仅暴露最终整数颜色。
        color = Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;
        syncEditors();
    }

    @Override
    protected void content(GuiGraphics graphics) {
        drawText(graphics, CategoryAuthorScreen.c("palette"), left + 14, top + 45, 0xECE9DF, 240);
        drawText(graphics, CategoryAuthorScreen.c("selected_color"), left + 268, top + 72, 0xA5ADB7, 100);
        // Outer frame first, then the swatch inset by 2 px on each side.
        graphics.m_280509_(left + 268, top + 94, right - 14, top + 141, 0xFF63798A);
        graphics.m_280509_(left + 270, top + 96, right - 16, top + 139, 0xFF000000 | color);
        drawText(graphics, CategoryAuthorScreen.c("rgb"), left + 14, top + 218, 0xECE9DF, right - left - 28);
    }

    // 饱和度/亮度平面和色相条共用此控件；按 hueStrip 切换命中区域和绘制逻辑。
    private class ColorPalette extends AbstractWidget {
        private final boolean hueStrip;

        ColorPalette(int x, int y, int width, int height, boolean hueStrip) {
            super(x, y, width, height, CategoryAuthorScreen.c(hueStrip ? "hue" : "palette"));
            this.hueStrip = hueStrip;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.m_280509_(m_252754_() - 1, m_252907_() - 1, m_252754_() + f_93618_ + 1, m_252907_() + f_93619_ + 1, m_198029_() ? 0xFFE7C98B : 0xFF63798A);
            if (hueStrip) {
                // Each row shows hue row/height, so on a 136-px strip row 68 shows hue 0.5.
                for (int row = 0; row < f_93619_; row++) {
                    graphics.m_280509_(m_252754_(), m_252907_() + row, m_252754_() + f_93618_, m_252907_() + row + 1, Color.HSBtoRGB(row / (float) f_93619_, 1f, 1f));
                }
                // 选中标记用深/浅双层横线，避免在亮暗色相上丢失选中态。
                int indicator = m_252907_() + Math.round(hue * (f_93619_ - 1));
                graphics.m_280509_(m_252754_() - 2, indicator - 1, m_252754_() + f_93618_ + 2, indicator + 2, 0xFF151923);
                graphics.m_280509_(m_252754_() - 2, indicator, m_252754_() + f_93618_ + 2, indicator + 1, 0xFFFFFFFF);
            } else {
                for (int x = 0; x < f_93618_; x++) {
                    // 每列从顶部的全亮度渐变到底部的黑色。
                    graphics.m_280024_(m_252754_() + x, m_252907_(), m_252754_() + x + 1, m_252907_() + f_93619_,
                            Color.HSBtoRGB(hue, x / (float) (f_93618_ - 1), 1f), 0xFF000000);
                }
                // 双环指针终点就是当前颜色，可在白/黑区域保持辨识度。
                int px = m_252754_() + Math.round(saturation * (f_93618_ - 1));
                int py = m_252907_() + Math.round((1f - brightness) * (f_93619_ - 1));
                graphics.m_280509_(px - 3, py - 3, px + 4, py + 4, 0xFF111923);
                graphics.m_280509_(px - 2, py - 2, px + 3, py + 3, 0xFFFFFFFF);
                graphics.m_280509_(px - 1, py - 1, px + 2, py + 2, 0xFF000000 | color);
            }
        }

        private void select(double mouseX, double mouseY) {
            if (hueStrip) {
                // 上限限制在 1.0 以下，使色相保持在 [0, 1) 区间。
                hue = (float) Math.max(0, Math.min(0.999999, (mouseY - m_252907_()) / (double) (f_93619_ - 1)));
            } else {
                saturation = (float) Math.max(0, Math.min(1, (mouseX - m_252754_()) / (double) (f_93618_ - 1)));
                brightness = (float) (1 - Math.max(0, Math.min(1, (mouseY - m_252907_()) / (double) (f_93619_ - 1))));
            }
            // Calls setHsv rather than setColor, so dragging through grey or black keeps the
            // chosen hue.
            setHsv();
        }

        @Override public void m_5716_(double mouseX, double mouseY) { select(mouseX, mouseY); }
        @Override protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) { select(mouseX, mouseY); }

        @Override
        public boolean m_7933_(int key, int scan, int modifiers) {
            // Only keys 262–265, the GLFW arrow codes for right, left, down and up, are handled
            // here. Other keys return false.
            if (!m_93696_() || key < 262 || key > 265) return false;
            // 上/右为加值，下/左为减值；色相按度处理，饱和度/亮度按 1/255 处理。
            int delta = key == 262 || key == 265 ? 1 : -1;
            if (hueStrip) {
                // Hue is rounded to whole degrees before the step and then wraps around: 359° plus
                // 1 gives floorMod(360, 360) = 0.
                hue = Math.floorMod(Math.round(hue * 360f) + delta, 360) / 360f;
            } else if (key == 262 || key == 263) {
                saturation = Math.max(0f, Math.min(1f, saturation + delta / 255f));
            } else {
                brightness = Math.max(0f, Math.min(1f, brightness + delta / 255f));
            }
            setHsv();
            return true;
        }

        @Override protected void m_168797_(NarrationElementOutput out) { out.m_169146_(NarratedElementType.TITLE, m_6035_()); }
    }

    // 逐通道编辑 RGB 的滑块。
    private class ChannelSlider extends ValueSlider {
        private final int channel;
        private final int shift;

        ChannelSlider(int x, int y, int width, int channel) {
            super(x, y, width, 20, Component.m_237119_(), 0.0);
            this.channel = channel;
            // Channel 0 shifts by 16 (red), 1 by 8 (green) and 2 by 0 (blue), matching the
            // 0xRRGGBB layout.
            shift = (2 - channel) * 8;
            trackInsets(64, 12);
            sync();
        }

        void sync() {
            // 从全局 0xRRGGBB 提取当前通道。
            f_93577_ = ((color >> shift) & 255) / 255.0;
            m_5695_();
        }

        @Override protected void m_5695_() {
            // The label shows the channel letter and its byte, for example "G  160".
            m_93666_(Component.m_237113_("RGB".substring(channel, channel + 1) + "  " + Math.round(f_93577_ * 255)));
        }

        @Override
        protected void m_5697_() {
            // 直接写回指定字节并立即同步，滑块和文本框不会产生一帧偏差。
            int mask = 255 << shift;
            // For example, color 0x3FA0C8 with the red slider at 1.0: mask is 0xFF0000 and the
            // result is 0xFFA0C8. setColor then re-syncs every slider, including this one.
            setColor((color & ~mask) | ((int) Math.round(f_93577_ * 255) << shift));
        }

        // 渐变预览显示“若拖到该位置”时的色值。
        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF465563);
            graphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, 0xFF111923);
            // 渐变轨道位于通道标签右侧。
            int trackX = m_252754_() + 64;
            int trackW = f_93618_ - 75;
            for (int i = 0; i < trackW; i++) {
                // Maps column i onto 0..255; Math.max avoids division by zero on a 1-px track.
                // With trackW 289, column 144 gives 144*255/288 = 127 after integer division.
                int sample = i * 255 / Math.max(1, trackW - 1);
                int rgb = (color & ~(255 << shift)) | (sample << shift);
                graphics.m_280509_(trackX + i, m_252907_() + 5, trackX + i + 1, m_252907_() + 15, 0xFF000000 | rgb);
            }
            // The thumb uses the same column mapping as the gradient, so it sits over the sample
            // for the current value.
            int tx = trackX + (int) Math.round(f_93577_ * (trackW - 1));
            graphics.m_280509_(tx - 2, m_252907_() + 2, tx + 3, m_252907_() + 18, m_198029_() ? 0xFFFFDE98 : 0xFFECE9DF);
            graphics.m_280509_(tx - 1, m_252907_() + 4, tx + 2, m_252907_() + 16, 0xFF29323E);
            graphics.m_280614_(f_96547_, m_6035_(), m_252754_() + 6, m_252907_() + 6, 0xECE9DF, false);
        }
    }
}
