// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An arrow (minecraft:arrow), shot from a bow or crossbow. */
public class AbstractArrow extends Projectile {
    /**
     * Concrete here; the game's AbstractArrow is abstract.
     */
    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }
}
