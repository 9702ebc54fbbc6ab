/*
 * Drives a three-layer transition for opening and closing the dialogue log. The background fades
 * in over the whole duration, log content appears only after 45% progress, and the dialogue fades
 * out over the first 45%.
 */
package net.evvavo.shels_quest_book.client.dialogue.animation;

public class DialogueLogTransition {
    public static final long DURATION_NANOS = 280_000_000L;
    private static final float CONTENT_SPLIT = 0.45f;

    private long started;
    private float closingFrom;
    private boolean active;
    private boolean closing;

    public record Frame(float background, float content, float dialogue) {}

    public boolean active() { return active; }
    public boolean closing() { return closing; }

    public void open(long now) {
        started = now;
        active = true;
        closing = false;
    }

    /**
     * Closing reverses from the current progress, so closing at 0.6 counts down to 0 over 168 ms.
     */
    public void close(long now) {
        if (!active || closing) return;
        closingFrom = progress(now);
        started = now;
        closing = true;
    }

    public void hide() {
        closing = false;
        active = false;
    }

    private float progress(long now) {
        float elapsed = Math.max(0, now - started) / (float) DURATION_NANOS;
        return closing ? Math.max(0f, closingFrom - elapsed) : Math.min(1f, elapsed);
    }

    /**
     * When inactive, the resting frame shows only the dialogue. A close completes only when frame
     * is called after progress reaches 0, which then hides the transition. At progress 0.725,
     * content is eased(0.5) = 0.5 and dialogue is 0.
     */
    public Frame frame(long now) {
        if (!active) return new Frame(0f, 0f, 1f);
        float progress = progress(now);
        if (closing && progress <= 0f) hide();
        return new Frame(
                eased(progress),
                eased((progress - CONTENT_SPLIT) / (1f - CONTENT_SPLIT)),
                1f - eased(progress / CONTENT_SPLIT));
    }

    private static float eased(float value) {
        float t = Math.max(0f, Math.min(1f, value));
        return t * t * (3f - 2f * t);
    }
}
