/*
 * Sizes and centers an editor panel: it takes the scale from QuestAdminLayout, clamps the
 * preferred size to the scaled screen minus margin and edge on each side, then centers a canvas 16
 * px larger than the content.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import net.evvavo.shels_quest_book.client.quest.layout.QuestAdminLayout;

/**
 * 编辑器面板在屏幕上的尺寸与居中位置。
 *
 * @param scale  管理 UI 同一尺寸下的缩放倍数。
 * @param width  面板内容区域宽度。
 * @param height 面板内容区域高度。
 * @param originX 含 16 像素边框的面板居中后左边缘的屏幕坐标。
 * @param originY 含 16 像素边框的面板居中后顶边缘的屏幕坐标。
 */
public record EditorFrameLayout(
        double scale,
        int width,
        int height,
        double originX,
        double originY
) {
    public static EditorFrameLayout of(
            int screenWidth,
            int screenHeight,
            int preferredWidth,
            int preferredHeight,
            int margin,
            boolean popup
    ) {
        double scale = QuestAdminLayout.of(screenWidth, screenHeight).scale();
        // Popups reserve one extra pixel of edge per side.
        int edge = popup ? 5 : 4;
        // For example, with screen width 960, scale 2, margin 8 and no popup: 480 - 2*(8+4) = 456.
        // A preferred width of 392 stays 392.
        int maxWidth = (int) Math.floor(screenWidth / scale) - 2 * (margin + edge);
        int maxHeight = (int) Math.floor(screenHeight / scale) - 2 * (margin + edge);
        int width = Math.min(preferredWidth, maxWidth);
        int height = Math.min(preferredHeight, maxHeight);

        int canvasWidth = width + 16;
        int canvasHeight = height + 16;
        return new EditorFrameLayout(
                scale,
                width,
                height,
                (screenWidth - canvasWidth * scale) / 2.0,
                (screenHeight - canvasHeight * scale) / 2.0
        );
    }
}
