/*
 * Shows a hover tooltip for the wand editor with a styled, fading box. render() turns a single
 * component into at most two plain-text lines and hands them to a shared TooltipRenderer. That
 * renderer calls back into draw() with a computed layout and an opacity. draw() paints a shadow,
 * border, panel and accent strip, then the title lines, a divider and the body lines, all faded by
 * the same opacity.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.ui.render.TooltipLayout;
import net.evvavo.shels_quest_book.client.ui.render.TooltipRenderer;

class WandTooltip {
    private final TooltipRenderer renderer = new TooltipRenderer(WandTooltip::draw, 400, true);

    void reset() {
        renderer.reset();
    }

    void render(GuiGraphics graphics, Font font, Component text, int mouseX, int mouseY,
                int screenWidth, int screenHeight, float scale) {
        List<Component> lines = List.of();
        if (text != null) {
            // Only the first newline splits the text; "A\nB\nC" becomes "A" and "B\nC". Since
            // getString() is used, any styling on the incoming component is dropped.
            String[] sections = text.getString().split("\n", 2);
            lines = sections.length > 1
                    ? List.of(Component.m_237113_(sections[0]), Component.m_237113_(sections[1]))
                    : List.of(Component.m_237113_(sections[0]));
        }
        // Null text still reaches the renderer, as an empty list.
        renderer.render(graphics, font, lines, mouseX, mouseY, screenWidth, screenHeight, scale);
    }

    private static void draw(GuiGraphics graphics, Font font, TooltipLayout layout, float opacity) {
        int width = layout.width(), height = layout.height();
        int padding = layout.padding(), lineHeight = layout.lineHeight();
        // The shadow is offset 2 pixels right and 3 down, and the inner panel sits 1 pixel inside
        // the border.
        graphics.m_280509_(2, 3, width + 2, height + 3, TooltipRenderer.fade(0x60000000, opacity));
        graphics.m_280509_(0, 0, width, height, TooltipRenderer.fade(0xFF63798A, opacity));
        graphics.m_280509_(1, 1, width - 1, height - 1, TooltipRenderer.fade(0xFF19202C, opacity));
        // A 2-pixel gold strip across the top, from y 1 to 3, drawn over the panel fill.
        graphics.m_280509_(1, 1, width - 1, 3, TooltipRenderer.fade(0xFFE7C98B, opacity));
        int y = padding;
        for (FormattedCharSequence line : layout.title()) {
            FadingText.draw(graphics, font, line, padding, y,
                    TooltipRenderer.fade(0xFFE7C98B, opacity), false);
            y += lineHeight;
        }
        // The divider and its 7-pixel gap appear only when there is body text, so a title-only
        // tooltip ends right after its last line.
        if (!layout.body().isEmpty()) {
            graphics.m_280509_(padding, y, width - padding, y + 1, TooltipRenderer.fade(0xFF465563, opacity));
            y += 7;
            for (FormattedCharSequence line : layout.body()) {
                FadingText.draw(graphics, font, line, padding, y,
                        TooltipRenderer.fade(0xFFECE9DF, opacity), false);
                y += lineHeight;
            }
        }
    }

}
