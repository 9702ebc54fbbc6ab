// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.model.geom;

/** A baked model part; nothing is drawn in the stand-in, so it holds nothing. */
public class ModelPart {
}
