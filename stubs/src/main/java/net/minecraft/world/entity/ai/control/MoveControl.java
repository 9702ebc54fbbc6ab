// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.control;

/** Records where a mob wants to walk; walking itself is the game's work. */
public class MoveControl {
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private double speed;

    public void m_6849_(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speed = speed;
    }

    public double speed() {
        return speed;
    }
}
