/*
 * Times a dialogue's fade-in and fade-out and the staggered appearance of its choices from
 * nanosecond timestamps, all shaped by a smoothstep curve.
 */
package net.evvavo.shels_quest_book.client.dialogue.animation;

public class DialogueAnimation {
    public static final long TRANSITION_NANOS = 400_000_000L;
    public static final long CHOICE_INTERVAL_NANOS = 50_000_000L;
    private static final long CHOICE_FADE_NANOS = 160_000_000L;

    private final long openedAt;
    private long closedAt;
    private float closingOpacity;
    private boolean closing;

    public DialogueAnimation(long now) {
        this.openedAt = now;
    }

    public float opacity(long now) {
        if (closing) {
            return closingOpacity * (1f - eased(now - closedAt, TRANSITION_NANOS));
        }
        return eased(now - openedAt, TRANSITION_NANOS);
    }

    public boolean interactive(long now) {
        return !closing && now - openedAt >= TRANSITION_NANOS;
    }

    /**
     * Closing captures the current opacity. A dialogue closed halfway through opening (opacity 0.5
     * at 200 ms) fades from 0.5 to 0 over the next 400 ms. Repeated calls are ignored.
     */
    public void close(long now) {
        if (closing) return;
        closingOpacity = opacity(now);
        closedAt = now;
        closing = true;
    }

    public boolean finished(long now) {
        return closing && now - closedAt >= TRANSITION_NANOS;
    }

    public static float choiceProgress(long now, long startedAt, int index, int count) {
        // Later choices start first: with count 3, index 2 has no delay and index 0 waits 100 ms.
        long delay = (count - 1L - index) * CHOICE_INTERVAL_NANOS;
        return eased(now - startedAt - delay, CHOICE_FADE_NANOS);
    }

    /**
     * Elapsed time is clamped to 0..1 of the duration and then smoothed, so a quarter of the way
     * through gives 0.15625.
     */
    private static float eased(long elapsed, long duration) {
        float progress = Math.max(0f, Math.min(1f, (float) elapsed / duration));
        return progress * progress * (3f - 2f * progress);
    }
}
