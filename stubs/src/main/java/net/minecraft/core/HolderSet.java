// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.core;

import java.util.stream.Stream;

/** A set of registry holders. */
public interface HolderSet<T> {
    /** stream. */
    Stream<Holder<T>> m_203614_();

    /** size. */
    int m_203632_();

    /** The holders of one tag. */
    interface Named<T> extends HolderSet<T> {
    }
}
