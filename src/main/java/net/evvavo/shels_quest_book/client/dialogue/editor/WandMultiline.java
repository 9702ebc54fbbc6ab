package net.evvavo.shels_quest_book.client.dialogue.editor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;

/**
 * Multiline edit box whose body is rendered through a {@link GuiGraphics} copy
 * carrying the caller's pose; its scissor calls are routed through
 * {@link ClipRegion} so clipping follows that pose.
 */
class WandMultiline extends MultiLineEditBox {
    WandMultiline(Font font, int x, int y, int width, int height, Component placeholder, Component narration) {
        super(font, x, y, width, height, placeholder, narration);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The copy draws into the caller's buffers. Only scissor calls are redirected.
        var themed = new GuiGraphics(Minecraft.m_91087_(), graphics.m_280091_()) {
            @Override
            public void m_280588_(int left, int top, int right, int bottom) {
                // The clip is taken through the copy's current pose, so it lines up with the
                // transformed text.
                ClipRegion.enable(graphics, m_280168_().m_85850_().m_252922_(), left, top, right, bottom);
            }

            @Override
            public void m_280618_() {
                // Disabling is forwarded to the caller, whose clip stack the enable call pushed
                // onto.
                graphics.m_280618_();
            }
        };
        // The fresh copy starts from the caller's current transform, so the box renders where the
        // caller placed it.
        themed.m_280168_().m_252931_(graphics.m_280168_().m_85850_().m_252922_());
        super.m_87963_(themed, mouseX, mouseY, partialTick);
        // Finishes the copy's pending drawing before control returns to the caller.
        themed.m_280262_();
    }
}
