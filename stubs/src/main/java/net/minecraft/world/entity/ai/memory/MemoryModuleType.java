// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

/** A kind of memory a brain can hold. */
public class MemoryModuleType<U> {
    /** The entity this one is attacking. */
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>();

    private MemoryModuleType() {
    }
}
