// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.registries.tags;

/** The values bound to one tag of a registry. */
public interface ITag<V> {
    boolean contains(V value);

    boolean isEmpty();
}
