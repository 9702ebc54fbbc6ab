// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** A set of registry holders. */
public interface HolderSet<T> {
    /** stream. */
    Stream<Holder<T>> m_203614_();

    /** size. */
    int m_203632_();

    /** The holders of one tag. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        void add(Holder<T> holder) {
            if (!contents.contains(holder)) contents.add(holder);
        }

        @Override
        public Stream<Holder<T>> m_203614_() {
            return contents.stream();
        }

        @Override
        public int m_203632_() {
            return contents.size();
        }
    }
}
