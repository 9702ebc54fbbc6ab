// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.registries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

/** The one registry implementation: ids to values both ways, plus its tags from the data packs. */
class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> ids = new IdentityHashMap<>();
    private final TagManager<V> tags;

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
        this.tags = new TagManager<>(this);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public synchronized V getValue(ResourceLocation id) {
        // An unknown id gives null in this stub, while Forge's registry gives its default value
        // for a defaulted registry, such as air in the block registry.
        return id == null ? null : values.get(id);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        // An unregistered value gives null in this stub, while Forge's registry gives its default
        // key for a defaulted registry, such as minecraft:air for blocks.
        return value == null ? null : ids.get(value);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return id != null && values.containsKey(id);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        values.forEach((id, value) -> entries.add(Map.entry(ResourceKey.m_135785_(key, id), value)));
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public ITagManager<V> tags() {
        return tags;
    }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        if (id == null || value == null) throw new IllegalArgumentException("Null id or value in registry " + getRegistryName());
        if (values.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + getRegistryName());
        if (ids.containsKey(value)) throw new IllegalStateException("Value registered twice in registry " + getRegistryName() + ": " + id + " and " + ids.get(value));
        values.put(id, value);
        ids.put(value, id);
    }
}
