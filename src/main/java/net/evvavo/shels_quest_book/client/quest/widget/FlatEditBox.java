/*
 * Text field that drops repeated responder callbacks and draws its text without shadow. The
 * responder passed to m_94151_ is wrapped so it is called only when a value differs from the last
 * one it saw. Each m_87963_ call builds a fresh wrapper GuiGraphics whose three text methods
 * forward to the real graphics with the shadow flag set to false, then renders the superclass
 * through it.
 */
package net.evvavo.shels_quest_book.client.quest.widget;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * 扁平输入框：文本不带阴影绘制，响应器只在值真正改变时被调用。
 */
public class FlatEditBox extends EditBox {
    public FlatEditBox(Font font, int x, int y, int width, int height, Component title) {
        super(font, x, y, width, height, title);
    }

    @Override
    public void m_94151_(Consumer<String> responder) {
        // A null responder goes straight to the superclass, with no wrapper and no remembered
        // value.
        if (responder == null) {
            super.m_94151_(null);
            return;
        }
        // A one-element array lets the lambda update the last seen value. It starts at the field's
        // value when the responder is set, so a callback that repeats that value, such as "abc"
        // while the field already reads "abc", is dropped.
        String[] previous = {this.m_94155_()};
        super.m_94151_(value -> {
            if (previous[0].equals(value)) return;
            previous[0] = value;
            responder.accept(value);
        });
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 把无阴影的文本调用转发为显式关闭阴影的调用
        GuiGraphics flat = new GuiGraphics(Minecraft.m_91087_(), graphics.m_280091_()) {
            @Override
            public int m_280488_(Font font, String text, int x, int y, int color) {
                return graphics.m_280056_(font, text, x, y, color, false);
            }

            @Override
            public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
                return graphics.m_280649_(font, text, x, y, color, false);
            }

            @Override
            public int m_280430_(Font font, Component text, int x, int y, int color) {
                return graphics.m_280614_(font, text, x, y, color, false);
            }
        };
        // Copies state from the original graphics' m_280168_ into the wrapper's, so calls the
        // superclass makes on the wrapper outside the three overrides match the original.
        flat.m_280168_().m_252931_(graphics.m_280168_().m_85850_().m_252922_());
        super.m_87963_(flat, mouseX, mouseY, partialTick);
    }
}
