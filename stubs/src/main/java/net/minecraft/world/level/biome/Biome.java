// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level.biome;

/** A biome; the stand-in keeps no climate or features, only its identity in the registry. */
public class Biome {
}
