// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.stats;

/** One statistic: what a stat type counts for one value (StatType keeps one per value). */
public class Stat<T> {
    /**
     * Unlike Minecraft's Stat, this keeps no type, value or formatter.
     */
    Stat() {
    }
}
