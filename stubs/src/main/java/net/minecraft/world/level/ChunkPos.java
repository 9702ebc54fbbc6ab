// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level;

/** A chunk's x and z. */
public class ChunkPos {
    /** x. */
    public final int f_45578_;
    /** z. */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** The lowest x of its blocks. */
    public int getMinBlockX() {
        return f_45578_ << 4;
    }

    /** The lowest z of its blocks. */
    public int getMinBlockZ() {
        return f_45579_ << 4;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.f_45578_ == f_45578_ && pos.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        // The hash is 31 * x + z here; the real class mixes the two coordinates differently.
        return 31 * f_45578_ + f_45579_;
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
