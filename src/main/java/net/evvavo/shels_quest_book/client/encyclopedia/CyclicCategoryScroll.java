package net.evvavo.shels_quest_book.client.encyclopedia;

/**
 * Wrapping scroll over count items. target counts whole turns without bound, index() wraps it with
 * floorMod, and position eases toward target every frame.
 */
public class CyclicCategoryScroll {

    private int count;
    private double position;
    private double target;
    private double lastPointer;
    private boolean dragging;
    private long lastFrame;

    public void count(int count) {
        this.count = Math.max(0, count);
        if (this.count <= 1) {
            this.target = position = 0;
            this.dragging = false;
            this.lastFrame = 0L;
        }
    }

    public int count() {
        return count;
    }

    public double position() {
        return position;
    }

    public int index() {
        // Example: count 5, target -7.4 rounds to -7, and floorMod(-7, 5) gives 3.
        return count == 0 ? 0 : Math.floorMod((int) Math.round(target), count);
    }

    public boolean dragging() {
        return dragging;
    }

    public void select(int index) {
        if (count == 0) return;
        double currentTurns = Math.round(target);
        // Takes the shorter way round. With count 6, going from 0 to index 5 gives delta 5, which
        // is above 3, so it becomes -1. An exact half (delta 3) goes forward.
        int delta = Math.floorMod(index - (int) currentTurns, count);
        if (delta > count / 2d) delta -= count;
        target = currentTurns + delta;
    }

    public void wheel(double amount) {
        if (count > 1 && !dragging) target = Math.round(target) - Math.signum(amount);
    }

    public void press(double pointer) {
        dragging = count > 1;
        lastPointer = pointer;
    }

    public void drag(double pointer, double itemExtent) {
        if (!dragging) return;
        target -= (pointer - lastPointer) / Math.max(1d, itemExtent);
        lastPointer = pointer;
    }

    public void release() {
        dragging = false;
        target = Math.round(target);
    }

    public void update(long now) {
        // The first frame assumes 1/60 s. Longer gaps are capped at 1/20 s so a stall doesn't jump
        // straight to the target.
        double seconds = lastFrame == 0L ? 1D / 60D : Math.min(1D / 20D, (now - lastFrame) / 1_000_000_000D);
        lastFrame = now;
        // Exponential easing that depends on elapsed time, not frame count. It is stiffer while
        // dragging.
        position += (target - position) * (1D - Math.exp(-seconds * (dragging ? 28D : 17D)));
        if (Math.abs(target - position) < 0.0001D) position = target;
        // Shift both values by whole cycles so they stay small.
        if (count > 0 && Math.abs(position) > 10_000D) {
            // Example: count 6, position 10003 gives floor(1667.17) * 6 = 10002, leaving position
            // 1. Target moves by the same multiple of count, so index() is unchanged.
            double turns = Math.floor(position / count) * count;
            position -= turns;
            target -= turns;
        }
    }
}
