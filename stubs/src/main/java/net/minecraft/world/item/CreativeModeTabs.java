// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla creative tabs the mod names. */
public final class CreativeModeTabs {
    /** The vanilla spawn eggs tab. */
    public static final ResourceKey<CreativeModeTab> f_256731_ =
            ResourceKey.m_135785_(Registries.f_279569_, ResourceLocation.fromNamespaceAndPath("minecraft", "spawn_eggs"));

    private CreativeModeTabs() {
    }
}
