/*
 * Turns hover text or a list of components into a paper-styled tooltip. Drawing, timing and layout
 * are left to a shared TooltipRenderer, which calls back into the static draw method with a
 * computed TooltipLayout and an opacity. renderHover first converts a chat Style's hover event
 * into lines through hoverText and then takes the same path as render. reset is forwarded to the
 * renderer so its state can be cleared between uses.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.ui.render.TooltipLayout;
import net.evvavo.shels_quest_book.client.ui.render.TooltipRenderer;

public class QuestTooltip {
    private final TooltipRenderer renderer = new TooltipRenderer(QuestTooltip::draw, 500, false);

    public void reset() {
        renderer.reset();
    }

    public void render(
            GuiGraphics graphics,
            Font font,
            List<Component> text,
            int mouseX,
            int mouseY,
            int screenWidth,
            int screenHeight,
            float scale
    ) {
        renderer.render(graphics, font, text, mouseX, mouseY, screenWidth, screenHeight, scale);
    }

    public void renderHover(
            GuiGraphics graphics,
            Font font,
            Style style,
            int mouseX,
            int mouseY,
            int screenWidth,
            int screenHeight,
            float scale
    ) {
        render(graphics, font, hoverText(style), mouseX, mouseY, screenWidth, screenHeight, scale);
    }

    /**
     * Returns an empty list when the style, its hover event or the event's payload is null, and
     * also for any action other than the three checked here. A text action gives a single line, an
     * ItemStackInfo payload is expanded through Screen.m_280152_, and an EntityTooltipInfo payload
     * supplies its own component list.
     */
    public static List<Component> hoverText(Style style) {
        if (style == null || style.m_131186_() == null) {
            return List.of();
        }
        HoverEvent event = style.m_131186_();
        if (event.m_130820_() == HoverEvent.Action.f_130831_) {
            Component text = event.m_130823_(HoverEvent.Action.f_130831_);
            return text == null ? List.of() : List.of(text);
        }
        if (event.m_130820_() == HoverEvent.Action.f_130832_) {
            HoverEvent.ItemStackInfo item = event.m_130823_(HoverEvent.Action.f_130832_);
            return item == null ? List.of() : Screen.m_280152_(Minecraft.m_91087_(), item.m_130898_());
        }
        if (event.m_130820_() == HoverEvent.Action.f_130833_) {
            HoverEvent.EntityTooltipInfo entity = event.m_130823_(HoverEvent.Action.f_130833_);
            return entity == null ? List.of() : entity.m_130884_();
        }
        return List.of();
    }

    /**
     * Draws relative to the tooltip's origin in five background layers, each inset from the last:
     * a shadow offset by (2,3), the outer frame at full size, an inner frame inset 1, paper inset
     * 2, and a 10x9 fold at the top-right corner. Title lines and body lines then go on top,
     * starting at the layout's padding.
     */
    private static void draw(GuiGraphics graphics, Font font, TooltipLayout layout, float opacity) {
        int width = layout.width();
        int height = layout.height();
        int padding = layout.padding();
        int lineHeight = layout.lineHeight();
        // A single white tint scaled by opacity is shared by every background layer, so the whole
        // frame fades in step with the text.
        int tint = TooltipRenderer.fade(0xFFFFFFFF, opacity);
        PlayerUiMaterials.TOOLTIP_SHADOW.draw(graphics, 2, 3, width, height, tint);
        PlayerUiMaterials.TOOLTIP_OUTER.draw(graphics, 0, 0, width, height, tint);
        PlayerUiMaterials.TOOLTIP_INNER.draw(graphics, 1, 1, width - 2, height - 2, tint);
        PlayerUiMaterials.TOOLTIP_PAPER.draw(graphics, 2, 2, width - 4, height - 4, tint);
        PlayerUiMaterials.TOOLTIP_FOLD.draw(graphics, width - 10, 2, 10, 9, tint);

        int y = padding;
        for (FormattedCharSequence line : layout.title()) {
            // 没有正文时，标题行下方也画书写线。
            if (layout.body().isEmpty()) {
                writingLine(graphics, width, y, font.f_92710_, opacity);
            }
            FadingText.draw(graphics, font, line, padding, y, TooltipRenderer.fade(0xFFE7C98B, opacity), false);
            y += lineHeight;
        }
        // With a body present, the divider sits one pixel below the last title line and spans the
        // width between the paddings. The 7-pixel step that follows leaves room for it before the
        // body starts.
        if (!layout.body().isEmpty()) {
            PlayerUiMaterials.TOOLTIP_TITLE_DIVIDER.draw(
                    graphics,
                    padding,
                    y + 1,
                    width - padding * 2,
                    1,
                    tint
            );
            y += 7;
            // Each body line gets its own writing line and a lighter text colour than the gold
            // used for title lines.
            for (FormattedCharSequence line : layout.body()) {
                writingLine(graphics, width, y, font.f_92710_, opacity);
                FadingText.draw(graphics, font, line, padding, y, TooltipRenderer.fade(0xFFF1E7D1, opacity), false);
                y += lineHeight;
            }
        }
    }

    /**
     * Puts a 1-pixel rule one pixel under the text's baseline height at y, inset 8 pixels from
     * each side. For a tooltip 100 wide it spans x 8 to 92.
     */
    private static void writingLine(GuiGraphics graphics, int width, int y, int textHeight, float opacity) {
        PlayerUiMaterials.TOOLTIP_WRITING_LINE.draw(
                graphics,
                8,
                y + textHeight + 1,
                width - 16,
                1,
                TooltipRenderer.fade(0xFFFFFFFF, opacity)
        );
    }
}
