// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** The tags of one registry. An unbound tag is empty. */
public interface ITagManager<V> {
    /** The tags that have been bound. */
    Stream<TagKey<V>> getTagNames();

    ITag<V> getTag(TagKey<V> name);
}
