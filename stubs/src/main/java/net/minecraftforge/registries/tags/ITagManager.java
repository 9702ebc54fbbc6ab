// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.registries.tags;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** The tags of one registry. An unbound tag is empty. */
public interface ITagManager<V> {
    /** The tags that have been bound, in binding order. */
    Stream<TagKey<V>> getTagNames();

    ITag<V> getTag(TagKey<V> name);

    /**
     * Host side: replaces every tag of this registry by the given ones (tag id to its values, with
     * nested tag references already resolved by the caller).
     */
    void bindTags(Map<ResourceLocation, ? extends Collection<V>> tags);
}
