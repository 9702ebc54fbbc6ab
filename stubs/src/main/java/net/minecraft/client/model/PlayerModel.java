// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The player-shaped model, with wide or slim arms. */
public class PlayerModel<T extends LivingEntity> {
    private final ModelPart root;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        this.root = root;
        this.slim = slim;
    }

    public ModelPart root() {
        return root;
    }

    public boolean slim() {
        return slim;
    }
}
