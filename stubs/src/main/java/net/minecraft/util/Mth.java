// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    /** Turns current towards target (degrees, the short way round) by at most maxStep. */
    public static float m_14148_(float current, float target, float maxStep) {
        float delta = target - current;
        delta %= 360.0F;
        if (delta >= 180.0F) delta -= 360.0F;
        if (delta < -180.0F) delta += 360.0F;
        float step = Math.abs(maxStep);
        return current + Math.max(-step, Math.min(step, delta));
    }
}
