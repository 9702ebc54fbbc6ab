// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The player-shaped model, with wide or slim arms; nothing is drawn in the stand-in. */
public class PlayerModel<T extends LivingEntity> {
    /**
     * Ignores both arguments and builds no parts, unlike the real model, which takes its wide or
     * slim arms from the root part.
     */
    public PlayerModel(ModelPart root, boolean slim) {
    }
}
