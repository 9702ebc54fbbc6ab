// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

/** Tags of a ForgeRegistry, by tag id; values compared by identity. */
class TagManager<V> implements ITagManager<V> {
    private final ForgeRegistry<V> registry;
    private volatile Map<ResourceLocation, Set<V>> tags = Map.of();

    TagManager(ForgeRegistry<V> registry) {
        this.registry = registry;
    }

    @Override
    public Stream<TagKey<V>> getTagNames() {
        return tags.keySet().stream().map(id -> TagKey.m_203882_(registry.getRegistryKey(), id));
    }

    @Override
    public ITag<V> getTag(TagKey<V> name) {
        Set<V> values = tags.getOrDefault(name.f_203868_(), Set.of());
        return new ITag<>() {
            @Override
            public boolean contains(V value) {
                return values.contains(value);
            }

            @Override
            public boolean isEmpty() {
                return values.isEmpty();
            }
        };
    }

    @Override
    public void bindTags(Map<ResourceLocation, ? extends Collection<V>> bound) {
        Map<ResourceLocation, Set<V>> copy = new LinkedHashMap<>();
        bound.forEach((id, values) -> {
            Set<V> set = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            set.addAll(values);
            copy.put(id, Collections.unmodifiableSet(set));
        });
        tags = copy;
    }
}
