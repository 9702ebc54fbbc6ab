// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.core;

import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.PackTags;
import net.minecraft.tags.TagKey;

/**
 * A registry of values by id. The host fills it through register; its tags are those of the
 * data packs (PackTags). The mod reads it.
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

    /** getTagNames: the tags the data packs bind in this registry. */
    public Stream<TagKey<T>> m_203613_() {
        return PackTags.names(key.m_135782_()).stream().map(id -> TagKey.m_203882_(key, id));
    }

    /** getTag: the tag's holders (its member ids registered here), if the data packs bind it. */
    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        // The tag is looked up afresh in PackTags each time; the game binds tags to its registry
        // when data packs load and answers from that binding.
        Set<ResourceLocation> members = PackTags.members(key.m_135782_(), tag.f_203868_());
        if (members == null || !tag.registry().equals(key)) return Optional.empty();
        List<Holder<T>> holders = members.stream().map(entries::get).filter(java.util.Objects::nonNull)
                .map(holder -> (Holder<T>) holder).toList();
        return Optional.of(new HolderSet.Named<>() {
            @Override
            public Stream<Holder<T>> m_203614_() {
                return holders.stream();
            }

            @Override
            public int m_203632_() {
                return holders.size();
            }
        });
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
