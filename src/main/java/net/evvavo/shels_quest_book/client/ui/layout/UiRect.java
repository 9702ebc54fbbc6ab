/*
 * A value type for layout rectangles stored as an origin plus a size, with derived right and
 * bottom edges, point hit tests and vertical span overlap.
 */
package net.evvavo.shels_quest_book.client.ui.layout;

/**
 * An immutable rectangle in screen or local coordinates.
 */
public record UiRect(double x, double y, double width, double height) {

    public static UiRect edges(double left, double top, double right, double bottom) {
        // If right is below left, the width is negative and contains never matches.
        return new UiRect(left, top, right - left, bottom - top);
    }

    public double right() {
        return x + width;
    }

    public double bottom() {
        return y + height;
    }

    /**
     * Half-open: the left and top edges are inside, the right and bottom edges are not.
     */
    public boolean contains(double pointX, double pointY) {
        // Adjacent rectangles that share an edge never both contain a point on it.
        return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
    }

    /**
     * Whether the vertical span from top to bottom overlaps this rectangle's.
     */
    public boolean intersects(double top, double bottom) {
        // Strict on both ends, so spans that only touch, such as bottom == y, do not overlap. The
        // x axis is not checked.
        return bottom > y && top < bottom();
    }
}
