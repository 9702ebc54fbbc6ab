// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A server player's statistics; each starts at 0. */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int m_13015_(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /** Host side: adds to a statistic (capped at Integer.MAX_VALUE), as the game does on play. */
    public void increment(Stat<?> stat, int amount) {
        // Minecraft's counter also marks the statistic as dirty; nothing does so here.
        values.put(stat, (int) Math.min(Integer.MAX_VALUE, (long) m_13015_(stat) + amount));
    }
}
