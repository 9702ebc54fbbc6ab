package net.evvavo.shels_quest_book.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What a transient hint's region should hold THIS frame, across appearance and replacement.
 *
 * <p>The outgoing value gets its own frame in which it fades out and slides, while the incoming
 * value fades in from the opacity it started at and slides into place. Appearance from nothing is
 * the incoming entering on its own; disappearance is the outgoing leaving on its own.
 */
public class HintTransition<T> {

    /** Fade-in duration in milliseconds. */
    public static final long ENTER_MS = 160;
    /** Fade-out duration in milliseconds. */
    public static final long EXIT_MS = 120;
    /** Slide distance at zero opacity. */
    private static final float DODGE_D = 2.0F;
    /** Slide distance the departing value travels over its exit. */
    private static final float DODGE_U = 2.0F;

    private T current;
    private T departing;
    private long entered;
    private long exited;
    private float enteringFrom;
    private float departingFrom;
    private float departingSlide;

    /** One frame's descriptor: what to draw, how faintly, how far displaced from its slot. */
    public record Frame<T>(T value, float opacity, float slide) {}

    /**
     * This frame's draw list for the slot — zero, one, or two frames — advancing the cadence:
     * {@code value} matching the slot's occupant is just "still showing"; anything else is an
     * appearance/replacement/disappearance the cadence animates.
     */
    public List<Frame<T>> frames(T next, long now) {
        // An unchanged value only advances the running animation. Any change restarts the entrance
        // at now.
        if (!Objects.equals(current, next)) {
            // Returning to the value that is still fading out resumes from its current opacity.
            float resume = Objects.equals(departing, next) ? departingOpacity(now) : 0.0F;
            if (current != null) {
                departing = current;
                // The outgoing value starts from its present opacity and slide, so replacing it
                // mid-entrance shows no jump. Opacity 0.5 gives slide 1.0.
                departingFrom = currentOpacity(now);
                departingSlide = DODGE_D * (1.0F - departingFrom);
                exited = now;
            } else if (Objects.equals(departing, next)) {
                // The current slot is empty, so the value returns from its fading copy. The
                // entrance starts from that copy's opacity.
                departing = null; // disappearance undone: the value comes back instead of ghosting
            }
            current = next;
            enteringFrom = resume;
            entered = now;
        }

        ArrayList<Frame<T>> result = new ArrayList<>(2);
        if (departing != null) {
            // The departing value slides a further DODGE_U over EXIT_MS; starting from slide 0, it
            // ends at -2.
            float u = clamp((now - exited) / (float) EXIT_MS);
            float opacity = departingOpacity(now);
            if (opacity > 0.0F) {
                result.add(new Frame<>(departing, opacity, departingSlide - DODGE_U * u));
            } else {
                // Once fully faded, the departing value is dropped, and later frames return at
                // most one entry.
                departing = null;
            }
        }
        if (current != null) {
            float opacity = currentOpacity(now);
            result.add(new Frame<>(current, opacity, DODGE_D * (1.0F - opacity)));
        }
        return result;
    }

    private float currentOpacity(long now) {
        float t = clamp((now - entered) / (float) ENTER_MS);
        // Quadratic ease-out from enteringFrom to 1. Starting from 0, t = 0.5 gives 0.75. Elapsed
        // time before entered clamps to t = 0.
        return enteringFrom + (1.0F - enteringFrom) * (1.0F - (1.0F - t) * (1.0F - t));
    }

    private float departingOpacity(long now) {
        float u = clamp((now - exited) / (float) EXIT_MS);
        // Quadratic ease-in to 0. At u = 0.5 the opacity is a quarter of departingFrom.
        return departingFrom * (1.0F - u) * (1.0F - u);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Declare a value the slot SHOWS but did not ARRIVE at: the cadence adopts it fully present,
     * playing no entrance, and drops any departing value.
     */
    public void settle(T next) {
        current = next;
        departing = null;
        // entered is left alone. With enteringFrom at 1 the formula yields 1 for any elapsed time.
        enteringFrom = 1.0F;
    }

    /** Forget everything: the next content enters as an entrance. */
    public void reset() {
        // Timestamps and start opacities are kept, but frames overwrites them on the next non-null
        // value. With departing cleared, that value enters from 0.
        current = null;
        departing = null;
    }
}
