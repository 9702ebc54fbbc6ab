// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.registries;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

/** Tags of a ForgeRegistry. The stand-in binds no tags, so there are none and every tag is empty. */
class TagManager<V> implements ITagManager<V> {
    @Override
    public Stream<TagKey<V>> getTagNames() {
        return Stream.empty();
    }

    @Override
    public ITag<V> getTag(TagKey<V> name) {
        return new ITag<>() {
            @Override
            public boolean contains(V value) {
                return false;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }
        };
    }
}
