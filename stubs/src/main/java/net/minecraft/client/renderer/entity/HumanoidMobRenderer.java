// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Mob;

/** Renders a mob with a humanoid model and a shadow of the given radius. */
public abstract class HumanoidMobRenderer<T extends Mob, M> extends EntityRenderer<T> {
    /** The model drawn next. */
    protected M f_115290_;

    /**
     * The shadow radius is dropped here, while the real renderer keeps it to draw the shadow.
     */
    protected HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
    }
}
