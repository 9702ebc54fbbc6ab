// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;

/** A kind of statistic counted per value of a registry (blocks mined, entities killed, custom ids). */
public class StatType<T> {
    private final Supplier<Registry<T>> registry;
    private final String displayKey;
    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    public StatType(Supplier<Registry<T>> registry, String displayKey) {
        this.registry = registry;
        this.displayKey = displayKey;
    }

    /** The registry whose values this type counts. */
    public Registry<T> m_12893_() {
        // Read through the supplier on each call; Minecraft's StatType holds one registry fixed at
        // construction.
        return registry.get();
    }

    /** The statistic of this type for the value (the same object each time). */
    public Stat<T> m_12902_(T value) {
        return stats.computeIfAbsent(value, key -> new Stat<>());
    }

    public Component m_12905_() {
        return Component.m_237115_(displayKey);
    }
}
