/*
 * Animates one marker: its position blends from a start point toward a target, and its opacity
 * eases in from creation and eases out after leave.
 */
package net.evvavo.shels_quest_book.client.quest.tracking;

import net.minecraft.world.phys.Vec3;

/** Keeps 2D marker movement continuous when retargeted and fades the marker in and out. */
public class MarkerAnimation {

    private final long entered;
    private long moved;
    private long exited = -1;
    private float exitOpacity;
    private Vec3 from;
    private Vec3 to;

    public MarkerAnimation(Vec3 position, long now) {
        entered = now;
        moved = now;
        from = position;
        to = position;
    }

    public Vec3 position(long now) {
        // Progress runs from 0 to 1 over 250,000,000 units of now and is clamped, so a call
        // 125,000,000 after move returns the midpoint of from and to.
        double progress = Math.max(0, Math.min(1, (now - moved) / 250_000_000.0));
        return from.m_165921_(to, progress);
    }

    public void move(Vec3 position, long now) {
        // Starting from the current animated point avoids a jump when the target changes; a target
        // farther than 64 away (squared check) is jumped to directly.
        from = position(now);
        if (from.m_82557_(position) > 64.0 * 64.0) from = position;
        to = position;
        moved = now;
    }

    public float opacity(long now) {
        return exited < 0 ? MarkerVisibility.eased((now - entered) / 220_000_000.0)
                : exitOpacity * (1 - MarkerVisibility.eased((now - exited) / 180_000_000.0));
    }

    public void leave(long now) {
        if (exited >= 0) return;
        // The opacity at leave time becomes the fade-out start, so a marker leaving mid-fade-in
        // does not flash to full opacity; later calls are ignored.
        exitOpacity = opacity(now);
        exited = now;
    }

    public boolean finished(long now) {
        return exited >= 0 && now - exited >= 180_000_000L;
    }
}
