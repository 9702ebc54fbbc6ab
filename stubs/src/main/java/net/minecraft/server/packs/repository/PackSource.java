// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server.packs.repository;

/** Where a pack came from; the stand-in keeps no more of it than the two constants. */
public final class PackSource {
    /** DEFAULT. */
    public static final PackSource f_10527_ = new PackSource();
    /** BUILT_IN. */
    public static final PackSource f_10530_ = new PackSource();

    private PackSource() {
    }
}
