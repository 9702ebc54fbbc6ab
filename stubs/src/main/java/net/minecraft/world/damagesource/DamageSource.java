// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/**
 * What caused some damage: its type, the entity that dealt it directly (the arrow) and the entity
 * responsible (the archer); either may be null.
 */
public class DamageSource {
    /**
     * Minecraft's DamageSource holds the type's Holder, not just its key.
     */
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The entity responsible. */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** The entity that dealt the damage directly. */
    public Entity m_7640_() {
        return directEntity;
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.equals(key);
    }
}
