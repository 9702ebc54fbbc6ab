/*
 * Converts between screen pixels and a local space scaled to fit a 960 × 540 reference area, with
 * the usable area inset by 28 local units except in page mode.
 */
package net.evvavo.shels_quest_book.client.graph;

public record FlowGraphViewport(double scale, int left, int top, int right, int bottom) {
    public static final double MAX_ZOOM = 2.5;

    public static FlowGraphViewport of(int screenWidth, int screenHeight, boolean pageMode) {
        // Takes the smaller ratio so the reference area fits: 1920 × 1080 gives 2.0, and 1280 ×
        // 1080 gives about 1.333. max(1, …) keeps the scale positive for zero sizes.
        double scale = Math.min(Math.max(1, screenWidth) / 960.0, Math.max(1, screenHeight) / 540.0);
        int inset = pageMode ? 0 : 28;
        return new FlowGraphViewport(
                scale,
                inset,
                inset,
                (int) Math.floor(screenWidth / scale) - inset,
                (int) Math.floor(screenHeight / scale) - inset
        );
    }

    public double toLocal(double screenCoordinate) {
        return screenCoordinate / scale;
    }

    public int toScreen(int localCoordinate) {
        return (int) Math.round(localCoordinate * scale);
    }

    public static double zoom(double value) {
        // Clamps to at most MAX_ZOOM and above zero, because Double.MIN_VALUE is the smallest
        // positive double.
        return Math.max(Double.MIN_VALUE, Math.min(MAX_ZOOM, value));
    }
}
