// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Keys of the registries the mod names. */
public final class Registries {
    /** POINT_OF_INTEREST_TYPE. */
    public static final ResourceKey<Registry<PoiType>> f_256805_ = key("point_of_interest_type");
    /** DIMENSION. */
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");
    /** STRUCTURE. */
    public static final ResourceKey<Registry<Structure>> f_256944_ = key("worldgen/structure");
    /** BIOME. */
    public static final ResourceKey<Registry<Biome>> f_256952_ = key("worldgen/biome");
    /** CREATIVE_MODE_TAB. */
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = key("creative_mode_tab");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String path) {
        return ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }
}
