/*
 * Record pairing a texture with a declared source size, drawn stretched, as a 9-slice, or as a
 * "canvas" whose declared region sits centred inside a larger real texture. Each path resolves the
 * location through UiSkins.texture. Each path also wraps its blits in begin/end, which multiply
 * the current shader colour by a tint and then restore it. drawGrid is the shared 3×3 blitter
 * behind the slice and canvas paths.
 */
package net.evvavo.shels_quest_book.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.client.quest.render.QuestCategoryTextures;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;

/** A texture plus the source size a 9-slice grid is calculated from. */
public record GuiMaterial(ResourceLocation texture, int width, int height) {
    public void draw(GuiGraphics graphics, int x, int y) {
        draw(graphics, x, y, width, height);
    }

    public void draw(GuiGraphics graphics, int x, int y, int targetWidth, int targetHeight) {
        draw(graphics, x, y, targetWidth, targetHeight, 0xFFFFFFFF);
    }

    /**
     * A zero or negative target returns before any render state changes. Otherwise the whole
     * width×height source is stretched to the target.
     */
    public void draw(GuiGraphics graphics, int x, int y, int targetWidth, int targetHeight, int color) {
        if (targetWidth <= 0 || targetHeight <= 0) return;
        float[] previous = begin(graphics, color);
        try {
            part(graphics, UiSkins.texture(texture), x, y, targetWidth, targetHeight, 0, 0, width, height);
        } finally {
            end(graphics, previous);
        }
    }

    /** Draw the centered region at native size, stretching the texture's margins across the viewport. */
    public void drawCanvas(GuiGraphics graphics, int x, int y, UiRect viewport) {
        // The real texture size comes from QuestCategoryTextures. If it is unknown or smaller than
        // the declared size, the method falls back to a plain native-size draw.
        ResourceLocation source = UiSkins.texture(texture);
        QuestCategoryTextures.Size size = QuestCategoryTextures.size(
                Minecraft.m_91087_().m_91098_(), source).orElse(null);
        if (size == null || size.width() < width || size.height() < height) {
            draw(graphics, x, y);
            return;
        }
        // Viewport edges are rounded outward, so partial pixels at the border are still covered.
        int left = (int) Math.floor(viewport.x());
        int top = (int) Math.floor(viewport.y());
        int right = (int) Math.ceil(viewport.right());
        int bottom = (int) Math.ceil(viewport.bottom());
        // For a 320×240 texture with a declared size of 256×192, the margins are 32 and 24, giving
        // sourceX {0,32,288,320}.
        int marginX = (size.width() - width) / 2;
        int marginY = (size.height() - height) / 2;
        int[] sourceX = {0, marginX, marginX + width, size.width()};
        int[] sourceY = {0, marginY, marginY + height, size.height()};
        // The centre column stays at native size from x to x+width, and the margin columns stretch
        // out to the viewport edges. With left 0, right 400, x 72 and width 256, destinationX is
        // {0,72,328,400}, so each 32-pixel margin fills 72 pixels. If x lies left of the viewport,
        // min gives x and the left column has zero width, so drawGrid skips it.
        int[] destinationX = {
                Math.min(left, x),
                x,
                x + width,
                Math.max(right, x + width)
        };
        int[] destinationY = {
                Math.min(top, y),
                y,
                y + height,
                Math.max(bottom, y + height)
        };
        drawGrid(graphics, source, sourceX, sourceY, destinationX, destinationY,
                size.width(), size.height(), 0xFFFFFFFF, true);
    }

    /** Draw the texture's centered region stretched to the target size. */
    public void drawCanvasPanel(GuiGraphics graphics, int x, int y, int targetWidth, int targetHeight) {
        // Uses the same fallback as drawCanvas, but stretches the whole texture to the target
        // instead.
        ResourceLocation source = UiSkins.texture(texture);
        QuestCategoryTextures.Size size = QuestCategoryTextures.size(
                Minecraft.m_91087_().m_91098_(), source).orElse(null);
        if (size == null || size.width() < width || size.height() < height) {
            draw(graphics, x, y, targetWidth, targetHeight);
            return;
        }
        int offsetX = (size.width() - width) / 2;
        int offsetY = (size.height() - height) / 2;
        float[] previous = begin(graphics, 0xFFFFFFFF);
        try {
            // Only the centred width×height region, starting at offsetX,offsetY in the full-size
            // texture, is scaled to the target; the margins are never drawn.
            graphics.m_280411_(source, x, y, targetWidth, targetHeight, offsetX, offsetY,
                    width, height, size.width(), size.height());
        } finally {
            end(graphics, previous);
        }
    }

    /** Draw the panel's frame with the given edge width from the texture's centered region. */
    public void frameCanvasPanel(GuiGraphics graphics, int x, int y,
            int targetWidth, int targetHeight, int edge) {
        // Has no fallback. When the size is unknown, or smaller than declared, max keeps the
        // texture size at least the declared size, so the offsets are never negative. With an
        // unknown size the offsets are 0 and this is a plain 9-slice.
        ResourceLocation source = UiSkins.texture(texture);
        QuestCategoryTextures.Size size = QuestCategoryTextures.size(
                Minecraft.m_91087_().m_91098_(), source).orElse(null);
        int textureWidth = size == null ? width : Math.max(width, size.width());
        int textureHeight = size == null ? height : Math.max(height, size.height());
        int offsetX = (textureWidth - width) / 2;
        int offsetY = (textureHeight - height) / 2;
        // The edge is the same in source and destination, so corners keep native size and only the
        // sides stretch. A column or row whose width comes out zero or negative is skipped in
        // drawGrid.
        int[] sourceX = {offsetX, offsetX + edge, offsetX + width - edge, offsetX + width};
        int[] sourceY = {offsetY, offsetY + edge, offsetY + height - edge, offsetY + height};
        int[] destinationX = {x, x + edge, x + targetWidth - edge, x + targetWidth};
        int[] destinationY = {y, y + edge, y + targetHeight - edge, y + targetHeight};
        drawGrid(graphics, source, sourceX, sourceY, destinationX, destinationY,
                textureWidth, textureHeight, 0xFFFFFFFF, true);
    }

    public void frame(GuiGraphics graphics, int x, int y, int targetWidth, int targetHeight) {
        frame(graphics, x, y, targetWidth, targetHeight, 1);
    }

    /**
     * A 1-pixel source border is mapped to edge pixels, so with edge 3 a one-pixel line becomes 3
     * pixels thick.
     */
    public void frame(GuiGraphics graphics, int x, int y, int targetWidth, int targetHeight, int edge) {
        sliced(graphics, x, y, targetWidth, targetHeight,
                1, 1, 1, 1, edge, edge, edge, edge, 0xFFFFFFFF, true);
    }

    /** Draw only the 1px ring of the 9-slice source. */
    public void outline(GuiGraphics graphics, int x, int y, int targetWidth, int targetHeight) {
        // drawCenter is false, so only the eight border cells of the 1-pixel ring are drawn.
        sliced(graphics, x, y, targetWidth, targetHeight, 1, 1, 1, 1,
                1, 1, 1, 1, 0xFFFFFFFF, false);
    }

    public void slice(GuiGraphics graphics, int x, int y, int targetWidth, int targetHeight,
                      int left, int top, int right, int bottom, int color) {
        // Source and destination insets are equal, so borders keep their native thickness unless
        // sliced has to shrink them.
        sliced(graphics, x, y, targetWidth, targetHeight,
                left, top, right, bottom, left, top, right, bottom, color, true);
    }

    private void sliced(GuiGraphics graphics, int x, int y, int targetWidth, int targetHeight,
                        int left, int top, int right, int bottom,
                        int targetLeft, int targetTop, int targetRight, int targetBottom,
                        int color, boolean drawCenter) {
        if (targetWidth <= 0 || targetHeight <= 0) return;
        // Only destination insets are clamped, left first. With targetWidth 10 and insets 8/8 the
        // result is 5/5. With targetWidth 7 and insets 4/4 it is 3/4, because 7/2 rounds down to
        // 3. Top and bottom follow the same rule.
        int adjustedLeft = Math.min(targetLeft, targetWidth / 2);
        int adjustedRight = Math.min(targetRight, targetWidth - adjustedLeft);
        int adjustedTop = Math.min(targetTop, targetHeight / 2);
        int adjustedBottom = Math.min(targetBottom, targetHeight - adjustedTop);
        targetLeft = adjustedLeft;
        targetRight = adjustedRight;
        targetTop = adjustedTop;
        targetBottom = adjustedBottom;
        // Source cuts use the declared size, so the insets must fit within it.
        int[] sourceX = {0, left, width - right, width};
        int[] sourceY = {0, top, height - bottom, height};
        int[] destinationX = {
                x,
                x + targetLeft,
                x + targetWidth - targetRight,
                x + targetWidth
        };
        int[] destinationY = {
                y,
                y + targetTop,
                y + targetHeight - targetBottom,
                y + targetHeight
        };
        drawGrid(graphics, UiSkins.texture(texture), sourceX, sourceY,
                destinationX, destinationY, width, height, color, drawCenter);
    }

    /**
     * Each of the nine cells blits its source rectangle scaled to its destination rectangle. Cells
     * with a non-positive size on either side are skipped, as is the centre when drawCenter is
     * false. A single begin/end pair surrounds all nine blits.
     */
    private static void drawGrid(GuiGraphics graphics, ResourceLocation source,
                                 int[] sourceX, int[] sourceY,
                                 int[] destinationX, int[] destinationY,
                                 int textureWidth, int textureHeight,
                                 int color, boolean drawCenter) {
        float[] previous = begin(graphics, color);
        try {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    if (!drawCenter && row == 1 && column == 1) continue;
                    int targetWidth = destinationX[column + 1] - destinationX[column];
                    int targetHeight = destinationY[row + 1] - destinationY[row];
                    int sourceWidth = sourceX[column + 1] - sourceX[column];
                    int sourceHeight = sourceY[row + 1] - sourceY[row];
                    if (targetWidth <= 0 || targetHeight <= 0
                            || sourceWidth <= 0 || sourceHeight <= 0) continue;
                    graphics.m_280411_(source, destinationX[column], destinationY[row],
                            targetWidth, targetHeight, sourceX[column], sourceY[row],
                            sourceWidth, sourceHeight, textureWidth, textureHeight);
                }
            }
        } finally {
            end(graphics, previous);
        }
    }

    /**
     * The declared width and height are passed as the texture size, so u and v are read against
     * that size.
     */
    private void part(GuiGraphics graphics, ResourceLocation source, int x, int y,
                      int targetWidth, int targetHeight, int u, int v, int sourceWidth, int sourceHeight) {
        if (targetWidth <= 0 || targetHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0) return;
        graphics.m_280411_(source, x, y, targetWidth, targetHeight,
                u, v, sourceWidth, sourceHeight, width, height);
    }

    /**
     * Multiplies the existing shader colour by the tint, so nested tints combine. For example, a
     * previous alpha of 1.0 with 0x80FFFFFF gives 128/255 ≈ 0.50. The copy is cloned so the saved
     * values stay separate from the array RenderSystem returns.
     */
    private static float[] begin(GuiGraphics graphics, int color) {
        graphics.m_280262_();
        float[] previous = RenderSystem.getShaderColor().clone();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(previous[0] * ((color >> 16) & 0xFF) / 255.0F,
                previous[1] * ((color >> 8) & 0xFF) / 255.0F,
                previous[2] * (color & 0xFF) / 255.0F,
                previous[3] * (color >>> 24) / 255.0F);
        return previous;
    }

    /**
     * Restores exactly the saved colour, but turns blending off whatever its earlier state was.
     */
    private static void end(GuiGraphics graphics, float[] previous) {
        graphics.m_280262_();
        RenderSystem.setShaderColor(previous[0], previous[1], previous[2], previous[3]);
        RenderSystem.disableBlend();
    }
}
