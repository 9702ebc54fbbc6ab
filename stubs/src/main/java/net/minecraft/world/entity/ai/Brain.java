// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** A living entity's memories; the behaviours that would fill them are the game's work, so it holds none. */
public class Brain<E extends LivingEntity> {
    /** hasMemoryValue. */
    public boolean m_21874_(MemoryModuleType<?> type) {
        // Always false here; Minecraft checks the stored memory.
        return false;
    }
}
