// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla damage types (minecraft:damage_type registry). */
public final class DamageTypes {
    /**
     * Minecraft keeps this key in Registries.DAMAGE_TYPE, not here.
     */
    public static final ResourceKey<Registry<DamageType>> REGISTRY =
            ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("minecraft", "damage_type"));
    /** A player's melee attack. */
    public static final ResourceKey<DamageType> f_268464_ = key("player_attack");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(REGISTRY, ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }
}
