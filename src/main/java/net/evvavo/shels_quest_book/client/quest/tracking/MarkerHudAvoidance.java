/*
 * Moves a projected marker off a rectangular HUD area when it would overlap it, choosing among
 * points on the four screen edges. State kept between calls adds hysteresis: once avoiding, the
 * marker must clear a doubled margin before it returns to its own spot, and the side it used last
 * is favored by SIDE_BONUS. A change in width or height clears that state.
 */
package net.evvavo.shels_quest_book.client.quest.tracking;

import java.util.ArrayList;

/** Keeps 2D markers from overlapping a HUD area. */
public class MarkerHudAvoidance {
    private static final double OBSTACLE_MARGIN = 6;
    private static final double SIDE_BONUS = 12;

    public record Area(double left, double top, double right, double bottom) {
    }

    private boolean avoiding;
    private int side = -1;
    private int lastWidth;
    private int lastHeight;

    public MarkerProjection.Result apply(MarkerProjection.Result original, Area area,
                                         int width, int height, double markerHalfWidth,
                                         double markerHalfHeight) {
        if (width != lastWidth || height != lastHeight) {
            avoiding = false;
            side = -1;
            lastWidth = width;
            lastHeight = height;
        }
        // The margin is 6 normally and 12 while avoiding, so a marker near the boundary does not
        // flip every frame.
        double margin = avoiding ? OBSTACLE_MARGIN * 2 : OBSTACLE_MARGIN;
        if (area == null || !overlaps(original.x(), original.y(), markerHalfWidth,
                markerHalfHeight, area, margin)) {
            avoiding = false;
            side = -1;
            return original;
        }

        double margin2D = 6;
        // Edge insets are the marker half-size plus 6, capped at half the screen so left never
        // passes right.
        double left = Math.min(width / 2.0, markerHalfWidth + margin2D);
        double right = width - left;
        double top = Math.min(height / 2.0, markerHalfHeight + margin2D);
        double bottom = height - top;
        record Candidate(double x, double y, int side) {
        }
        var candidates = new ArrayList<Candidate>();
        // Sides 0 and 1 are the left and right columns, where y varies; sides 2 and 3 are the top
        // and bottom rows, where x varies. Each side tries the marker's own coordinate and points
        // 13 beyond either end of the area, clamps them to the edge, and keeps those that clear
        // the area by 12.
        for (int currentSide = 0; currentSide < 4; currentSide++) {
            boolean vertical = currentSide < 2;
            double fixed = currentSide == 0 ? left : currentSide == 1 ? right
                    : currentSide == 2 ? top : bottom;
            double min = vertical ? top : left;
            double max = vertical ? bottom : right;
            double preferred = vertical ? original.y() : original.x();
            double before = (vertical ? area.top() - markerHalfHeight : area.left() - markerHalfWidth)
                    - 13;
            double after = (vertical ? area.bottom() + markerHalfHeight : area.right() + markerHalfWidth)
                    + 13;
            for (double value : new double[]{preferred, before, after}) {
                double clamped = Math.max(min, Math.min(max, value));
                double x = vertical ? fixed : clamped;
                double y = vertical ? clamped : fixed;
                if (!overlaps(x, y, markerHalfWidth, markerHalfHeight, area, SIDE_BONUS)) {
                    candidates.add(new Candidate(x, y, currentSide));
                }
            }
        }

        Candidate best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Candidate candidate : candidates) {
            // The score is the distance from the original point, less 12 for the side used last
            // time: at 100 on that side versus 95 elsewhere, the old side wins with 88.
            double score = Math.hypot(candidate.x() - original.x(), candidate.y() - original.y());
            if (avoiding && candidate.side() == side) score -= SIDE_BONUS;
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        // When no candidate is free, the original is returned and the avoiding state is left as it
        // was.
        if (best == null) return original;
        avoiding = true;
        side = best.side();
        return new MarkerProjection.Result(best.x(), best.y(), false, original.angle());
    }

    private static boolean overlaps(double x, double y, double halfWidth, double halfHeight,
                                    Area area, double margin) {
        return x + halfWidth >= area.left() - margin && x - halfWidth <= area.right() + margin
                && y + halfHeight >= area.top() - margin && y - halfHeight <= area.bottom() + margin;
    }
}
