// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** A goal in a selector, with its priority and whether it is running. */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    /**
     * Unlike the game's WrappedGoal, which compares equal by its wrapped goal, this stub keeps
     * Object identity.
     */
    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal goal() {
        return goal;
    }

    public int priority() {
        return priority;
    }

    /** Whether this goal may take over from the other: it must come first and the other must allow it. */
    public boolean canBeReplacedBy(WrappedGoal other) {
        return m_6767_() && other.priority < priority;
    }

    @Override
    public boolean m_8036_() {
        return goal.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return goal.m_8045_();
    }

    @Override
    public boolean m_6767_() {
        return goal.m_6767_();
    }

    @Override
    public void m_8056_() {
        if (running) return;
        running = true;
        goal.m_8056_();
    }

    @Override
    public void m_8041_() {
        if (!running) return;
        running = false;
        goal.m_8041_();
    }

    @Override
    public void m_8037_() {
        goal.m_8037_();
    }

    @Override
    public EnumSet<Flag> m_7684_() {
        return goal.m_7684_();
    }

    public boolean m_7620_() {
        return running;
    }
}
