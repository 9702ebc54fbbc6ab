// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.registries;

import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.PackTags;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

/** Tags of a ForgeRegistry: those the data packs bind in it (PackTags); a tag not bound is empty. */
class TagManager<V> implements ITagManager<V> {
    private final ForgeRegistry<V> registry;

    TagManager(ForgeRegistry<V> registry) {
        this.registry = registry;
    }

    @Override
    public Stream<TagKey<V>> getTagNames() {
        return PackTags.names(registry.getRegistryName()).stream().map(id -> TagKey.m_203882_(registry.getRegistryKey(), id));
    }

    @Override
    public ITag<V> getTag(TagKey<V> name) {
        Set<ResourceLocation> members = name.registry().equals(registry.getRegistryKey())
                ? PackTags.members(registry.getRegistryName(), name.f_203868_()) : null;
        return new ITag<>() {
            @Override
            public boolean contains(V value) {
                return members != null && members.contains(registry.getKey(value));
            }

            @Override
            public boolean isEmpty() {
                return members == null || members.stream().noneMatch(registry::containsKey);
            }
        };
    }
}
