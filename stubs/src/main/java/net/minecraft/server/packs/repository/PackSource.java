// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs.repository;

/** Where a pack came from; only a label in the stand-in. */
public final class PackSource {
    /** DEFAULT. */
    public static final PackSource f_10527_ = new PackSource("default");
    /** BUILT_IN. */
    public static final PackSource f_10530_ = new PackSource("built-in");

    private final String name;

    private PackSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
