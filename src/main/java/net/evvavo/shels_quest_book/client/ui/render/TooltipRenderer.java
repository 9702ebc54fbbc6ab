/*
 * Draws a tooltip through a HintTransition so that changes and disappearance play out over several
 * frames. render passes the current tooltip, or null when it is empty, together with the current
 * time to transition.frames. For each visible frame it builds a TooltipLayout, places it at the
 * last mouse position that had a tooltip, and calls the Skin inside a pushed, translated and
 * scaled pose.
 */
package net.evvavo.shels_quest_book.client.ui.render;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.HintTransition;

public class TooltipRenderer {

    private final HintTransition<List<Component>> transition = new HintTransition<>();
    private final Skin skin;
    private final int depth;
    private final boolean slide;

    /**
     * This is the mouse position from the last call with a non-empty tooltip, so a fading tooltip
     * stays where it was shown instead of following the cursor.
     */
    private int anchorX;
    private int anchorY;

    public TooltipRenderer(Skin skin, int depth, boolean slide) {
        this.skin = skin;
        this.depth = depth;
        this.slide = slide;
    }

    public void reset() {
        transition.reset();
    }

    public void render(GuiGraphics graphics, Font font, List<Component> tooltip,
                       int mouseX, int mouseY, int surfaceWidth, int surfaceHeight, float scale) {
        if (!tooltip.isEmpty()) {
            anchorX = mouseX;
            anchorY = mouseY;
        }
        // List.copyOf keeps the value held by the transition from changing if the caller later
        // reuses or edits its list.
        for (var frame : transition.frames(tooltip.isEmpty() ? null : List.copyOf(tooltip), Util.m_137550_())) {
            // Frames with opacity at or below 3/255 are skipped.
            if (frame.opacity() * 255.0F <= 3.0F) {
                continue;
            }
            var layout = TooltipLayout.of(font, frame.value(),
                    surfaceWidth, surfaceHeight, scale);
            var bounds = layout.place(anchorX, anchorY, surfaceWidth, surfaceHeight, scale);
            graphics.m_280262_();
            graphics.m_280168_().m_85836_();
            // The bounds are in unscaled units, so they are multiplied by scale before the pose
            // scale is applied. depth becomes the z translation, and slide offsets y only when
            // enabled.
            graphics.m_280168_().m_85837_(bounds.x() * scale,
                    (bounds.y() + (slide ? frame.slide() : 0.0F)) * scale, depth);
            graphics.m_280168_().m_85841_(scale, scale, 1);
            // finally keeps the pose pop paired with the push even if the skin throws.
            try {
                skin.draw(graphics, font, layout, frame.opacity());
            } finally {
                graphics.m_280262_();
                graphics.m_280168_().m_85849_();
            }
        }
    }

    /**
     * Only the alpha byte is scaled: 0x80FFFFFF at opacity 0.5 becomes 0x40FFFFFF.
     */
    public static int fade(int color, float opacity) {
        return Math.round((color >>> 24) * opacity) << 24 | (color & 0x00FF_FFFF);
    }

    @FunctionalInterface
    public interface Skin {
        void draw(GuiGraphics graphics, Font font, TooltipLayout layout, float opacity);
    }
}
