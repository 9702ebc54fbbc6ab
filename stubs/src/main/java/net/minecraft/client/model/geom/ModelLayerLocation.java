// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.model.geom;

/** Names a baked model layer; nothing is baked in the stand-in, so it holds nothing. */
public class ModelLayerLocation {
}
