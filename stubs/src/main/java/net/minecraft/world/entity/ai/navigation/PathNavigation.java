// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.navigation;

/** A mob's path finding; no paths are found here, so it only knows whether it was stopped. */
public class PathNavigation {
    private boolean done = true;

    /** Stops following the current path. */
    public void m_26573_() {
        done = true;
    }

    public boolean isDone() {
        return done;
    }
}
