// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The view point: the eyes of the entity it follows (the local player). */
public class Camera {
    private Entity entity;

    /** Host side: the entity the camera follows. */
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Vec3 m_90583_() {
        // Read live from the entity; Minecraft's camera stores a position set each frame.
        return entity == null ? Vec3.f_82478_ : entity.m_146892_();
    }

    public Entity m_90592_() {
        return entity;
    }
}
