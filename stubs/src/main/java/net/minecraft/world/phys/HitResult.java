// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.phys;

/** What a ray hit, and where. */
public abstract class HitResult {
    public enum Type {
        /**
         * Minecraft also has BLOCK and ENTITY.
         */
        MISS
    }

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    /** getLocation. */
    public Vec3 m_82450_() {
        return location;
    }
}
