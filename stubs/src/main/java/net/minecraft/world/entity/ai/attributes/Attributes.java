// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla attributes the mod names, registered in ForgeRegistries.ATTRIBUTES when this class loads. */
public final class Attributes {
    /** Maximum health. */
    public static final Attribute f_22276_ = register("generic.max_health", 20.0, 1.0, 1024.0);
    /** Range within which a mob follows its target. */
    public static final Attribute f_22277_ = register("generic.follow_range", 32.0, 0.0, 2048.0);
    /** Movement speed. */
    public static final Attribute f_22279_ = register("generic.movement_speed", 0.7, 0.0, 1024.0);

    private Attributes() {
    }

    private static Attribute register(String name, double defaultValue, double min, double max) {
        Attribute attribute = new Attribute("attribute.name." + name, defaultValue, min, max);
        ForgeRegistries.ATTRIBUTES.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), attribute);
        return attribute;
    }
}
