// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A registry of values by id. The host fills it through register and binds no tags; the mod
 * reads it.
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** key: the key naming this registry. */
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    /** keySet: the ids of all entries. */
    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /** containsKey. */
    public boolean m_7804_(ResourceLocation id) {
        return entries.containsKey(id);
    }

    /** get: the value under id, or null. */
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> holder = entries.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    /** getTagNames: none are bound. */
    public Stream<TagKey<T>> m_203613_() {
        return Stream.empty();
    }

    /** getTag: none is bound. */
    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        return Optional.empty();
    }

    /** getHolder. */
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entry) {
        Holder.Reference<T> holder = entries.get(entry.m_135782_());
        return holder != null && holder.key().equals(entry) ? Optional.of(holder) : Optional.empty();
    }

    /** Host side: adds a value under id (an id already present is replaced). */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        entries.put(id, holder);
        return holder;
    }
}
