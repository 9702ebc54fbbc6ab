package net.evvavo.shels_quest_book.client.ui.widget;

import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * 由 [Skin] 决定按钮的外观，剪裁、缩放以及点击时的声音也可全部由外部决定。
 */
public class StyledButton extends Button {

    /**
     * 外观面板：决定如何绘制一颗按钮，其返回值是（可能经过变暗处理的）内容文字颜色。
     * [IconButton] 中的外观由 [GuiIcons] 提供，皮肤仅提供颜色。<br>
     * 注意，悬浮标记在此之前会被裁剪预计算，因此面板只需根据 <code>m_198029_()</code> 绘制反馈。
     */
    @FunctionalInterface
    public interface Skin {

        int draw(GuiGraphics graphics, StyledButton button);
    }

    private final Skin skin;
    /**
     * By default the label is centred, drawn at scale 1, and the mask accepts every point.
     */
    private Predicate<StyledButton> centered = button -> true;
    private ToDoubleFunction<StyledButton> textScale = button -> 1;
    private BiPredicate<Double, Double> clip = (mouseX, mouseY) -> true;
    /**
     * A null sound falls back to the vanilla press sound.
     */
    private Consumer<SoundManager> sound;
    private Consumer<Component> truncatedHint;
    private int padding = 4, endPadding = 4;
    private double textOffsetY;
    private boolean fitText;
    private boolean shadow;

    public StyledButton(int x, int y, int width, int height, Component text, OnPress action, Skin skin) {
        super(x, y, width, height, text, action, f_252438_);
        this.skin = skin;
    }

    public StyledButton centeredWhen(Predicate<StyledButton> centered) {
        this.centered = centered;
        return this;
    }

    public StyledButton textScale(ToDoubleFunction<StyledButton> scale) {
        this.textScale = scale;
        return this;
    }

    public StyledButton padding(int padding) {
        return padding(padding, padding);
    }

    public StyledButton padding(int leading, int trailing) {
        this.padding = leading;
        this.endPadding = trailing;
        return this;
    }

    /**
     * Draws the label with a drop shadow.
     */
    public StyledButton shadow() {
        this.shadow = true;
        return this;
    }

    /**
     * Nudges the label vertically by the given number of GUI pixels.
     */
    public StyledButton textOffsetY(double offset) {
        this.textOffsetY = offset;
        return this;
    }

    /**
     * Shrinks the label to fit the available width instead of truncating
     * it to "…".
     */
    public StyledButton fitText() {
        this.fitText = true;
        return this;
    }

    /**
     * Masks the button: it neither hovers nor accepts clicks where the
     * mask fails.
     */
    public StyledButton clippedBy(BiPredicate<Double, Double> clip) {
        this.clip = clip;
        return this;
    }

    /**
     * Overrides the vanilla press sound.
     */
    public StyledButton sound(Consumer<SoundManager> sound) {
        this.sound = sound;
        return this;
    }

    /**
     * Reports the full label while the hovered button shows it truncated.
     */
    public StyledButton truncatedHint(Consumer<Component> hint) {
        this.truncatedHint = hint;
        return this;
    }

    @Override
    protected boolean m_93680_(double mouseX, double mouseY) {
        // The mask is tested first, so points it rejects never reach the inherited check.
        return clip.test(mouseX, mouseY) && super.m_93680_(mouseX, mouseY);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return clip.test(mouseX, mouseY) && super.m_5953_(mouseX, mouseY);
    }

    @Override
    public void m_7435_(SoundManager sounds) {
        if (sound == null) {
            super.m_7435_(sounds);
        } else {
            sound.accept(sounds);
        }
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The hovered flag is narrowed by the mask before the skin draws, so the skin and
        // drawContent see masked hover.
        f_93622_ = f_93622_ && clip.test((double) mouseX, (double) mouseY);
        drawContent(graphics, skin.draw(graphics, this));
    }

    /**
     * Draws the label for the state [Skin] painted, which by now includes
     * hover feedback. Subclasses override this to replace the glyph.
     */
    protected void drawContent(GuiGraphics graphics, int argb) {
        var font = Minecraft.m_91087_().f_91062_;
        // Scale is floored at 0.01, so a zero or negative supplier value cannot collapse the
        // label.
        var scale = (float) Math.max(0.01, textScale.applyAsDouble(this));
        // Space left after padding, floored at 0. Width 60 with padding 4/4 gives 52.
        var textWidth = Math.max(0, f_93618_ - padding - endPadding);
        if (fitText) {
            // A 104-wide label in 52 pixels gives scale 0.5. The label width is floored at 1, so
            // an empty label does not divide by zero.
            scale = Math.min(scale, textWidth / (float) Math.max(1, font.m_92852_(m_6035_())));
        }
        // With fitText and no room left, scale reaches 0 and nothing is drawn.
        if (scale <= 0) {
            return;
        }
        // Converts to unscaled font units. 52 pixels at scale 0.5 allows 104 units of text.
        textWidth = (int) (textWidth / scale);
        var text = m_6035_();
        if (!fitText && font.m_92852_(text) > textWidth) {
            // The ellipsis is added only if it fits. Otherwise the text is cut without it.
            var ellipsis = textWidth >= font.m_92895_("…") ? "…" : "";
            text = Component.m_237113_(
                    font.m_92834_(text.getString(), Math.max(0, textWidth - font.m_92895_(ellipsis))) + ellipsis);
        }
        var centered = this.centered.test(this);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(
                m_252754_() + (centered ? (f_93618_ - font.m_92852_(text) * scale) / 2 : padding),
                m_252907_() + (f_93619_ - 9 * scale) / 2 + textOffsetY,
                0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        graphics.m_280614_(font, text, 0, 0, argb, shadow);
        graphics.m_280168_().m_85849_();
        // report the full label only when the drawn one was truncated
        if (m_274382_() && truncatedHint != null && !text.equals(m_6035_())) {
            truncatedHint.accept(m_6035_());
        }
    }
}
