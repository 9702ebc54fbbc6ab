// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.phys;

/** A ray's result against blocks; the stand-in world holds no blocks, so rays miss. */
public class BlockHitResult extends HitResult {
    private BlockHitResult(Vec3 location) {
        super(location);
    }

    /** A miss that ends at location. */
    public static BlockHitResult miss(Vec3 location) {
        return new BlockHitResult(location);
    }

    /** getType. */
    public Type m_6662_() {
        // Always MISS, while Minecraft reports BLOCK for a hit.
        return Type.MISS;
    }
}
