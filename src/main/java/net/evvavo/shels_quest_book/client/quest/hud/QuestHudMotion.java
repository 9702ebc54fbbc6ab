/*
 * Eases a HUD height toward its latest target over 300 ms along the 6t⁵ − 15t⁴ + 10t³ curve;
 * height sets targets, value samples the curve and moving reports whether an ease is running.
 */
package net.evvavo.shels_quest_book.client.quest.hud;

/** 为高度目标的变化提供独立的平滑缓动。 */
public class QuestHudMotion {
    public static final long DURATION_MS = 300;

    private float from;
    private float target;
    private long started;
    private boolean initialized;

    public float height(float target, long now) {
        // The first call, or the first after reset, snaps straight to the target.
        if (!initialized) {
            this.target = target;
            this.from = target;
            this.initialized = true;
            this.started = now;
        }
        if (target != this.target) {
            // Retargeting starts from the current eased value, so a change in mid-animation does
            // not jump.
            this.from = value(now);
            this.target = target;
            this.started = now;
        }
        return value(now);
    }

    public float value(long now) {
        float progress = Math.max(0, Math.min(1, (now - started) / (float) DURATION_MS));
        float smooth = progress * progress * progress * (progress * (progress * 6 - 15) + 10);
        return from + (target - from) * smooth;
    }

    public boolean moving(long now) {
        return initialized && now < started + DURATION_MS && from != target;
    }

    public void reset() {
        initialized = false;
    }
}
