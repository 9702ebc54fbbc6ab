// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

/** A registry of values by id, in registration order. Unknown ids and values give null. */
public interface IForgeRegistry<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);

    Set<ResourceLocation> getKeys();

    Set<Map.Entry<ResourceKey<V>, V>> getEntries();

    /** Never null here: the tags the data packs bind in this registry. */
    ITagManager<V> tags();

    /**
     * Host side: adds value under key (vanilla entries from the host, and DeferredRegister's
     * entries when RegisterEvent is posted). A key or value already present is an error.
     */
    void register(ResourceLocation key, V value);
}
