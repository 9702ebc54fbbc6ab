// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    /** A whole number from 0 (inclusive) to bound (exclusive). */
    int m_188503_(int bound);

    /** A new source with a random seed. */
    static RandomSource create() {
        return new Random()::nextInt;
    }
}
