// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A kind of entity: how to make one and its size. The description id comes from the
 * registry name ("entity.minecraft.zombie"); before registration it is the id given to build.
 */
public class EntityType<T extends Entity> {
    /** The player's type (players are made by the host, not by create). */
    public static final EntityType<Player> PLAYER = vanilla("player", null, 0.6F, 1.8F);
    /** A vanilla mob the launcher can spawn. */
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Zombie::new, 0.6F, 1.95F);

    static {
        vanilla("arrow", AbstractArrow::new, 0.5F, 0.5F);
        vanilla("trident", ThrownTrident::new, 0.5F, 0.5F);
        vanilla("firework_rocket", FireworkRocketEntity::new, 0.25F, 0.25F);
    }

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final String buildId;
    private String descriptionId;

    private EntityType(EntityFactory<T> factory, float width, float height, String buildId) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.buildId = buildId;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, float width,
                                                            float height) {
        EntityType<T> type = new EntityType<>(factory, width, height, "minecraft:" + name);
        ForgeRegistries.ENTITY_TYPES.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), type);
        return type;
    }

    /** A new entity of this type in the level, or null for a type the host makes itself. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this);
            String name = id != null ? id.toString() : buildId;
            descriptionId = "entity." + name.replace(':', '.');
        }
        return descriptionId;
    }

    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** of: the category only matters to spawning, which is the game's work. */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            // The category is dropped in this stub, unlike Minecraft, whose built type keeps it
            // and reports it from getCategory.
            return new Builder<>(factory);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** clientTrackingRange: tracking is the game's work, so the range is not kept. */
        public Builder<T> m_20702_(int range) {
            // The range is ignored in this stub, unlike Minecraft, whose built type keeps it as
            // its client tracking range.
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, width, height, id);
        }
    }
}
