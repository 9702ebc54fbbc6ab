// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** Something a mob may do; the goal selector starts, ticks and stops goals by these answers. */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean m_8036_();

    public boolean m_8045_() {
        return m_8036_();
    }

    public boolean m_6767_() {
        return true;
    }

    /** Called when the goal starts. */
    public void m_8056_() {
    }

    /** Called when the goal stops. */
    public void m_8041_() {
    }

    public boolean m_183429_() {
        return false;
    }

    public void m_8037_() {
    }

    public void m_7021_(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> m_7684_() {
        return flags;
    }

    /**
     * No TARGET flag here, unlike Minecraft's enum, which has it for goals that pick the mob's
     * target.
     */
    public enum Flag {
        MOVE,
        LOOK,
        JUMP
    }
}
