// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.model.geom;

/** The game's model layers that the mod names. */
public final class ModelLayers {
    /** The player model with wide arms. */
    public static final ModelLayerLocation f_171162_ = new ModelLayerLocation();
    /** The player model with slim arms. */
    public static final ModelLayerLocation f_171166_ = new ModelLayerLocation();

    private ModelLayers() {
    }
}
