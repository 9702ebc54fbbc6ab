// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.stats;

/** A server player's statistics. Counting them during play is the game's work, so each reads 0. */
public class ServerStatsCounter {
    public int m_13015_(Stat<?> stat) {
        return 0;
    }
}
