// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.PackTags;
import net.minecraft.tags.TagKey;

/** A registry entry: its value and key, and the tags of the data packs it is in. */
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

        /**
         * Membership is read from PackTags on every call, whereas the game answers from the tags
         * bound to the registry when data packs were loaded.
         */
        @Override
        public boolean m_203656_(TagKey<T> tag) {
            var members = PackTags.members(tag.registry().m_135782_(), tag.f_203868_());
            return key.registry().equals(tag.registry().m_135782_()) && members != null && members.contains(key.m_135782_());
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }
}
