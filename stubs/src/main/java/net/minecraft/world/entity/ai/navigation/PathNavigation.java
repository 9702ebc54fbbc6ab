// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.navigation;

/** A mob's path finding; no paths are found here, so there is never one to stop. */
public class PathNavigation {
    /** Stops following the current path. */
    public void m_26573_() {
    }
}
