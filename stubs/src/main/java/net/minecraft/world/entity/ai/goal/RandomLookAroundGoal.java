// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/** Makes an idle mob glance around; idle looking is the game's work, so it never runs. */
public class RandomLookAroundGoal extends Goal {
    public RandomLookAroundGoal(Mob mob) {
    }

    @Override
    public boolean m_8036_() {
        // Minecraft's starts on a 2% chance per check.
        return false;
    }
}
