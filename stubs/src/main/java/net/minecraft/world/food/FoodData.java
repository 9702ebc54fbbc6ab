// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.food;

/** A player's hunger: food level 0-20 (20 is full). */
public class FoodData {
    private int foodLevel = 20;

    public int m_38702_() {
        return foodLevel;
    }

    /** Host side: sets the food level (kept within 0-20). */
    public void setFoodLevel(int foodLevel) {
        // The game's setter stores the value as given, without clamping.
        this.foodLevel = Math.max(0, Math.min(20, foodLevel));
    }
}
