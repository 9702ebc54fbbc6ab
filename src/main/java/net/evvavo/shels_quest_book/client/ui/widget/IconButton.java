/*
 * Draws a StyledButton whose content is a GuiIcons glyph instead of text, tinted with the colour
 * the Skin returned. While m_274382_() is true and a hint consumer was given, the message is
 * passed to it on every draw.
 */
package net.evvavo.shels_quest_book.client.ui.widget;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;

/// 由 [GuiIcons] 定义视觉的按钮，按钮状态（悬浮/按下/禁用）通过 color 调制实现。
/// [StyledButton.Skin] 的返回值决定图标的颜色。
public class IconButton extends StyledButton {

    private final GuiIcons icon;
    private final Consumer<Component> hint;

    public IconButton(int x, int y, int width, int height, Component text,
                      GuiIcons icon, OnPress action, Skin palette, Consumer<Component> hint) {
        super(x, y, width, height, text, action, palette);
        this.icon = icon;
        this.hint = hint;
    }

    @Override
    protected void drawContent(GuiGraphics graphics, int argb) {
        // ORing in 0xFF000000 forces the tint fully opaque, so the skin's alpha is ignored.
        // Integer division drops an odd spare pixel: with f_93618_ 20 and icon width 9 the offset
        // is 5.
        icon.draw(graphics,
                m_252754_() + (f_93618_ - icon.width()) / 2,
                m_252907_() + (f_93619_ - icon.height()) / 2,
                0xFF000000 | argb);
        if (m_274382_() && hint != null) {
            hint.accept(m_6035_());
        }
    }
}
