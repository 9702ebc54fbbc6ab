// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.biome;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;

/** The biomes a level can have. */
public class BiomeSource {
    private final Supplier<Set<Holder<Biome>>> biomes;

    public BiomeSource(Supplier<Set<Holder<Biome>>> biomes) {
        this.biomes = biomes;
    }

    /** possibleBiomes. */
    public Set<Holder<Biome>> m_207840_() {
        // The supplier runs on every call; the real source works the set out once.
        return biomes.get();
    }
}
