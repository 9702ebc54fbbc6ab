// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Something shot or thrown, and who shot it. Flight is the game's work. */
public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** getOwner: the entity that shot it, or null. */
    public Entity m_19749_() {
        // Held directly here; the game keeps the owner's UUID and looks the entity up again.
        return owner;
    }

    /** Host side: the entity shooting it (the launcher's player). */
    public void setOwner(Entity owner) {
        this.owner = owner;
    }
}
