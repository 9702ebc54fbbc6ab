/*
 * Animates a scroll offset toward a target using a critically damped spring. While a wheel hold or
 * a drag lasts, the target can stray past the 0..maximum range with growing resistance, and it is
 * pulled back afterwards. Input methods only move target: wheelBy, scrollBy, scrollTo and the drag
 * methods. update or advance then moves position and velocity toward target, and thumb derives
 * scrollbar geometry from position. Call bounds when the content or view size changes, and call
 * update once per frame with a nanosecond clock.
 */
package net.evvavo.shels_quest_book.client.render;

public class SmoothScroll {

    /**
     * Scrollbar thumb geometry, in the same units as the top and bottom passed to thumb.
     */
    public record Thumb(double top, double height) {}

    private double position;
    private double target;
    private double velocity;
    private double maximum;
    private double viewport = 1D;
    /**
     * Seconds left during which a wheel overscroll target is kept before advance clamps it back
     * into range.
     */
    private double wheelReturnDelay;
    private boolean dragging;
    /**
     * Nanosecond timestamp of the previous update; zero means the next update only records the
     * time and does not advance.
     */
    private long lastFrame;

    public double value() {
        return position;
    }

    public double target() {
        return target;
    }

    public double maximum() {
        return maximum;
    }

    /**
     * Settled means within 0.1 pixel of target and under 0.5 pixels per second. A pending wheel
     * hold on an out-of-range target also counts as moving, so callers keep ticking until it
     * springs back.
     */
    public boolean moving() {
        return Math.abs(position - target) > 0.1D
                || Math.abs(velocity) > 0.5D
                || wheelReturnDelay > 0D && target != clamp(target);
    }

    /**
     * A zero maximum snaps to the top. A changed maximum drops any wheel hold and clamps target.
     * Otherwise target is clamped only when no drag or hold is keeping an overscroll.
     */
    public void bounds(double maximum, double viewport) {
        double previous = this.maximum;
        this.maximum = Math.max(0D, maximum);
        this.viewport = Math.max(1D, viewport);
        if (this.maximum == 0D) {
            jumpTo(0D);
        } else if (previous != this.maximum) {
            wheelReturnDelay = 0D;
            target = clamp(target);
        } else if (!dragging && wheelReturnDelay <= 0D) {
            target = clamp(target);
        }
    }

    public double jumpTo(double value) {
        position = target = Math.max(0D, value);
        velocity = 0D;
        wheelReturnDelay = 0D;
        dragging = false;
        // Resetting lastFrame keeps the next update from advancing over the time gap since the
        // last frame.
        lastFrame = 0L;
        return position;
    }

    public void scrollBy(double pixels) {
        // Starts from the clamped target, so a pending wheel overscroll is not carried into the
        // new position.
        scrollTo(clamp(target) + pixels);
    }

    public void wheelBy(double pixels) {
        if (maximum <= 0D || pixels == 0D || dragging) return;
        double next = target + pixels;
        // Overshoot past either end is compressed by resist. For example, with a 200-pixel
        // viewport (limit 40), a target 40 past maximum becomes maximum plus 20.
        target = next < 0D ? -resist(-next)
                : next > maximum ? maximum + resist(next - maximum) : next;
        wheelReturnDelay = WHEEL_RETURN_DELAY;
    }

    public void scrollTo(double pixels) {
        dragging = false;
        wheelReturnDelay = 0D;
        target = clamp(pixels);
    }

    public void beginDrag() {
        dragging = true;
        wheelReturnDelay = 0D;
        target = position;
        velocity = 0D;
    }

    public void dragThumb(double mouseY, double top, double bottom,
            double thumbHeight, double grab) {
        if (maximum <= 0D) return;

        // Travel is floored at 1 to avoid division by zero. With travel 100 and maximum 500, an
        // offset of 30 maps to target 150.
        double travel = Math.max(1D, bottom - top - thumbHeight);
        double offset = mouseY - top - grab;
        target = offset < 0D ? -resist(-offset)
                : offset > travel ? maximum + resist(offset - travel) : offset / travel * maximum;
    }

    public void endDrag() {
        dragging = false;
        wheelReturnDelay = 0D;
        target = clamp(target);
    }

    public void dragContent(double pixels) {
        if (!dragging || maximum <= 0D) return;
        // Takes an absolute content offset, not a delta, and only while a drag started by
        // beginDrag is active.
        target = pixels < 0D ? -resist(-pixels)
                : pixels > maximum ? maximum + resist(pixels - maximum) : pixels;
    }

    public double update(long now) {
        // Frame time in seconds, clamped to 0..0.1 so that a stall or a backwards clock cannot
        // make the animation jump.
        if (lastFrame != 0L) advance(Math.max(0D, Math.min(0.1D, (now - lastFrame) / 1_000_000_000D)));
        lastFrame = now;
        return position;
    }

    public void advance(double seconds) {
        if (seconds <= 0D) return;

        // A step that crosses the end of the hold is split. For example, with 0.05 s of hold left
        // in a 0.1 s step, the first 0.05 s follows the overshoot target; target is then clamped
        // and the other 0.05 s springs back toward the bound.
        if (wheelReturnDelay > 0D) {
            double held = Math.min(seconds, wheelReturnDelay);
            follow(held);
            wheelReturnDelay -= held;
            seconds -= held;
            // The tolerance absorbs floating-point residue from the subtraction above.
            if (wheelReturnDelay <= 1.0E-9D) {
                wheelReturnDelay = 0D;
                target = clamp(target);
            }
        }

        if (seconds > 0D) follow(seconds);
    }

    private void follow(double seconds) {
        double speed = dragging ? DRAG_SPEED : FOLLOW_SPEED;
        // This is the exact critically damped step with rate ω = speed: offset becomes (d + (v +
        // ωd)t)e^(-ωt) and velocity becomes (v - ω(v + ωd)t)e^(-ωt). Dragging uses the stiffer
        // rate.
        double difference = position - target;
        double momentum = velocity + speed * difference;
        double decay = Math.exp(-speed * seconds);
        position = target + (difference + momentum * seconds) * decay;
        velocity = (velocity - speed * momentum * seconds) * decay;

        // Snaps to target once below the moving thresholds, so the spring does not creep forever.
        if (!moving()) {
            position = target;
            velocity = 0D;
        }
    }

    public Thumb thumb(double top, double bottom, double height) {
        double travel = Math.max(0D, bottom - top - height);
        double bounded = clamp(position);
        double overshoot = position - bounded;
        // Overscroll shrinks the thumb by half the overshoot distance, but not below a height of
        // 8. For example, height 40 with 20 past the end gives height 30.
        double compression = Math.min(Math.max(0D, height - 8D), Math.abs(overshoot) * 0.5D);
        double y = top + (maximum == 0D ? 0D : travel * bounded / maximum);
        // Past the bottom, the thumb is shifted down by the compression so its bottom edge stays
        // fixed; past the top, its top edge stays fixed.
        return new Thumb(y + (overshoot > 0D ? compression : 0D), height - compression);
    }

    private double clamp(double value) {
        return Math.max(0D, Math.min(maximum, value));
    }

    // Overscroll resistance: grows with distance but never exceeds the limit.
    private double resist(double distance) {
        // limit is 20% of the viewport, kept within 12..48.
        double limit = Math.max(12D, Math.min(48D, viewport * 0.20D));
        return limit * distance / (limit + distance);
    }

    private static final double FOLLOW_SPEED = 28D;

    private static final double DRAG_SPEED = 38D;

    private static final double WHEEL_RETURN_DELAY = 0.14D;
}
