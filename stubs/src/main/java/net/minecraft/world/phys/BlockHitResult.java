// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.phys;

/** A ray's result against blocks; the stand-in world holds no blocks, so rays miss. */
public class BlockHitResult extends HitResult {
    private final boolean miss;

    private BlockHitResult(Vec3 location, boolean miss) {
        super(location);
        this.miss = miss;
    }

    /** A miss that ends at location. */
    public static BlockHitResult miss(Vec3 location) {
        return new BlockHitResult(location, true);
    }

    @Override
    public Type m_6662_() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
