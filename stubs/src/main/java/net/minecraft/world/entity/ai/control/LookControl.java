// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head toward a point it was asked to look at, within the given turn limits. */
public class LookControl {
    private final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private boolean looking;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** Looks at the entity's eyes, turning at most yMax and xMax degrees per tick. */
    public void m_24960_(Entity entity, float yMax, float xMax) {
        var eyes = entity.m_146892_();
        wantedX = eyes.f_82479_;
        wantedY = eyes.f_82480_;
        wantedZ = eyes.f_82481_;
        yMaxRotSpeed = yMax;
        xMaxRotAngle = xMax;
        looking = true;
    }

    public void m_8128_() {
        // Looks for one tick per request; Minecraft looks for two, then turns the head back toward
        // the body and keeps it within the head-turn limit.
        if (!looking) return;
        looking = false;
        var eyes = mob.m_146892_();
        double dx = wantedX - eyes.f_82479_;
        double dy = wantedY - eyes.f_82480_;
        double dz = wantedZ - eyes.f_82481_;
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mob.f_20885_ = turn(mob.f_20885_, yaw, yMaxRotSpeed);
        mob.m_146926_(turn(mob.m_146909_(), pitch, xMaxRotAngle));
    }

    private static float turn(float from, float to, float max) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-max, Math.min(max, delta));
    }
}
