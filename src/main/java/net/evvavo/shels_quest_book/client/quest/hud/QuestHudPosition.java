/*
 * Holds where the quest HUD sits: an anchor on each axis, a pixel offset from it and a scale, all
 * normalised on construction so every stored instance is usable. apply turns a compact layout into
 * an on-screen one by shrinking the scale to fit, anchoring, offsetting and clamping. movedTo
 * works the other way for a drag, turning a screen position into offsets from the same anchors so
 * that a later apply places the HUD there. The with methods return modified copies.
 */
package net.evvavo.shels_quest_book.client.quest.hud;

import java.util.Objects;

public record QuestHudPosition(Horizontal horizontal, Vertical vertical,
                               double offsetX, double offsetY, float scale) {
    public static final float MIN_SCALE = 0.4f;
    public static final float MAX_SCALE = 3.0f;
    public static final QuestHudPosition DEFAULT =
            new QuestHudPosition(Horizontal.LEFT, Vertical.CENTER, 0, -8, 0.8f);

    /**
     * Alignments must be non-null. Offsets are kept within ±32768 and scale within 0.4 to 3.0, and
     * NaN or infinite input becomes 0 first, so a NaN scale ends up at MIN_SCALE.
     */
    public QuestHudPosition {
        Objects.requireNonNull(horizontal);
        Objects.requireNonNull(vertical);
        offsetX = finiteClamp(offsetX, -32768, 32768);
        offsetY = finiteClamp(offsetY, -32768, 32768);
        scale = (float) finiteClamp(scale, MIN_SCALE, MAX_SCALE);
    }

    /**
     * Clamps value into [min, max] after replacing any non-finite value with 0.
     */
    private static double finiteClamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, Double.isFinite(value) ? value : 0));
    }

    public boolean rightAligned() {
        return horizontal == Horizontal.RIGHT;
    }

    public QuestHudPosition withScale(float next) {
        return new QuestHudPosition(horizontal, vertical, offsetX, offsetY, next);
    }

    public QuestHudPosition withOffsets(double x, double y) {
        return new QuestHudPosition(horizontal, vertical, x, y, scale);
    }

    public QuestHudPosition withAlignment(Horizontal x, Vertical y) {
        return new QuestHudPosition(x, y, offsetX, offsetY, scale);
    }

    /**
     * The scale is the smallest of the configured scale, the width ratio and the height ratio. For
     * example, scale 0.8 with compact width 100, anchor height 200 and a 320x240 screen keeps 0.8
     * (ratios 3.2 and 1.2), giving 80x160. LEFT/CENTER then puts x at 0 and y at (240-160)/2 +
     * (-8) = 32.
     */
    public QuestHudLayout apply(QuestHudLayout compact, int screenWidth, int screenHeight) {
        int availableHeight = QuestHudLayout.anchorHeight(screenHeight);
        float effectiveScale = Math.min(scale, Math.min(
                (float) screenWidth / Math.max(1, compact.width()),
                (float) screenHeight / availableHeight));
        // Rounding up the scaled size can overshoot the screen by a pixel, so the scale is lowered
        // by one float step.
        if (Math.ceil(compact.width() * effectiveScale) > screenWidth
                || Math.ceil(availableHeight * effectiveScale) > screenHeight) {
            effectiveScale = Math.nextDown(effectiveScale);
        }
        int scaledWidth = (int) Math.ceil(compact.width() * effectiveScale);
        int scaledHeight = (int) Math.ceil(availableHeight * effectiveScale);
        // The rounded anchor plus offset is clamped so the scaled box stays on screen, or pinned
        // to 0 when it is larger than the screen.
        int x = clamp((int) Math.round(anchorX(screenWidth, scaledWidth) + offsetX), screenWidth - scaledWidth);
        int y = clamp((int) Math.round(anchorY(screenHeight, scaledHeight) + offsetY), screenHeight - scaledHeight);
        // Rows are fitted to the space left below y, converted back to unscaled units and never
        // less than 1.
        QuestHudLayout fitted = compact.fitHeight(Math.max(1, (int) ((screenHeight - y) / effectiveScale)));
        return new QuestHudLayout(x, y, fitted.width(), fitted.rows(), fitted.height(), fitted.overflow(), effectiveScale);
    }

    /**
     * The anchor for y uses the scaled anchor height, as apply does, so the offsets computed here
     * reproduce the dragged position. The target is first clamped to keep the scaled bounds on
     * screen.
     */
    public QuestHudPosition movedTo(double screenX, double screenY, QuestHudLayout bounds, int screenWidth, int screenHeight) {
        int reservedHeight = (int) Math.ceil(QuestHudLayout.anchorHeight(screenHeight) * bounds.scale());
        return withOffsets(
                Math.max(0, Math.min(screenWidth - bounds.screenWidth(), screenX)) - anchorX(screenWidth, bounds.screenWidth()),
                Math.max(0, Math.min(screenHeight - bounds.screenHeight(), screenY)) - anchorY(screenHeight, reservedHeight));
    }

    private double anchorX(int screenWidth, int width) {
        return switch (horizontal) { case LEFT -> 0; case CENTER -> (screenWidth - width) / 2.0; case RIGHT -> screenWidth - width; };
    }

    private double anchorY(int screenHeight, int height) {
        return switch (vertical) { case TOP -> 0; case CENTER -> (screenHeight - height) / 2.0; case BOTTOM -> screenHeight - height; };
    }

    /**
     * A negative max (element larger than the screen) is treated as 0, so the result is then
     * always 0.
     */
    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(Math.max(0, max), value));
    }

    public enum Horizontal { LEFT, CENTER, RIGHT }
    public enum Vertical { TOP, CENTER, BOTTOM }
}
