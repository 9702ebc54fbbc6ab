/*
 * Picks one scale factor for the quest book so that a 548×360 base fits the physical screen,
 * capped at 3. It then reports the screen size in book-local units.
 */
package net.evvavo.shels_quest_book.client.quest.layout;

import net.evvavo.shels_quest_book.client.ui.layout.UiViewport;

/** 将任务手册基准像素尺寸映射为稳定的像素缩放。 */
public record QuestBookLayout(double scale, int width, int height) {
    private static final double MAX_PIXEL_SCALE = 3;

    public static QuestBookLayout of(int screenWidth, int screenHeight, double guiScale) {
        var pixelScale = Math.min(
                MAX_PIXEL_SCALE,
                Math.min(
                        screenWidth * guiScale / 548.0,
                        screenHeight * guiScale / 360.0
                )
        );
        // Example: a 480×270 screen at GUI scale 2 gives pixel scale min(1.75, 1.5) = 1.5, so
        // scale = 0.75 and the local size is 640×360. The 0.01 floor prevents division by zero.
        var scale = Math.max(0.01, pixelScale / guiScale);
        return new QuestBookLayout(
                scale,
                (int) Math.round(screenWidth / scale),
                (int) Math.round(screenHeight / scale)
        );
    }

    public double toLocal(double screenDistance) {
        return new UiViewport(scale).localDelta(screenDistance);
    }

    public int toScreen(int localDistance) {
        return (int) Math.round(new UiViewport(scale).screenX(localDistance));
    }
}
