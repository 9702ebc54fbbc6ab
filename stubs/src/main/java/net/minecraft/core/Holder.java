// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry entry: its value, key and tags. */
public interface Holder<T> {
    /** value. */
    T m_203334_();

    /** is(key). */
    boolean m_203565_(ResourceKey<T> key);

    /** is(tag). */
    boolean m_203656_(TagKey<T> tag);

    /** A holder that belongs to a registry under a key. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<ResourceLocation> tags = new HashSet<>();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203565_(ResourceKey<T> other) {
            return key.equals(other);
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tags.contains(tag.f_203868_());
        }

        void bindTag(ResourceLocation tag) {
            tags.add(tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }
}
