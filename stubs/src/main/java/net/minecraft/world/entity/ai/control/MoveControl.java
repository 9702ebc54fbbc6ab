// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.control;

/** Where a mob wants to walk; walking is the game's work, so nothing is kept. */
public class MoveControl {
    /**
     * Ignored here; Minecraft stores the target and speed.
     */
    public void m_6849_(double x, double y, double z, double speed) {
    }
}
