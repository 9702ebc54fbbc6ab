// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;

/**
 * The attribute suppliers of living entity types. The host puts the vanilla ones and, after
 * EntityAttributeCreationEvent, the mods' ones; a living entity takes its attributes from here.
 */
public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    static {
        SUPPLIERS.put(EntityType.ZOMBIE, Zombie.createAttributes().m_22265_());
        // Players have health and a walking speed, and no follow range (that is for mobs).
        SUPPLIERS.put(EntityType.PLAYER, new AttributeSupplier.Builder().add(Attributes.f_22276_)
                .m_22268_(Attributes.f_22279_, 0.1).m_22265_());
    }

    private DefaultAttributes() {
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** The supplier registered for the type, or null. */
    public static AttributeSupplier getSupplier(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }
}
