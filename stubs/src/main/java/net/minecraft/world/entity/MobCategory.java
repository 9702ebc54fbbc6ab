// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity;

public enum MobCategory {
    /**
     * Only MISC here, unlike Minecraft's several categories.
     */
    MISC
}
