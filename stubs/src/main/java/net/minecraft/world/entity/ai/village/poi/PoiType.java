// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (a bed, a job site); the game adds one where its block is placed. */
public class PoiType {
}
