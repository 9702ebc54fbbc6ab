// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (a job site, a bed); the stand-in registers none. */
public class PoiType {
}
