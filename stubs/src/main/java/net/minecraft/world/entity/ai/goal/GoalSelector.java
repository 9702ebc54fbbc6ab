// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A mob's goals by priority (lower runs first). Each tick, running goals that may not continue stop;
 * then a goal that can be used starts when every running goal sharing a flag with it yields to it;
 * then the running goals tick.
 */
public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();

    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    /** Stops and removes every entry holding the goal. */
    public void m_25363_(Goal goal) {
        goals.stream().filter(wrapped -> wrapped.goal() == goal && wrapped.m_7620_()).forEach(WrappedGoal::m_8041_);
        goals.removeIf(wrapped -> wrapped.goal() == goal);
    }

    public Set<WrappedGoal> m_148105_() {
        return goals;
    }

    public void tick() {
        for (WrappedGoal goal : List.copyOf(goals)) {
            if (goal.m_7620_() && !goal.m_8045_()) goal.m_8041_();
        }
        // Candidates are tried in priority order in this stub, unlike Minecraft, which tries them
        // in the order they were added and settles conflicts through per-flag locks.
        List<WrappedGoal> byPriority = goals.stream()
                .sorted((a, b) -> Integer.compare(a.priority(), b.priority())).toList();
        for (WrappedGoal goal : byPriority) {
            if (goal.m_7620_()) continue;
            List<WrappedGoal> conflicts = goals.stream()
                    .filter(other -> other != goal && other.m_7620_()
                            && other.m_7684_().stream().anyMatch(goal.m_7684_()::contains))
                    .toList();
            if (conflicts.stream().allMatch(other -> other.canBeReplacedBy(goal)) && goal.m_8036_()) {
                conflicts.forEach(WrappedGoal::m_8041_);
                goal.m_8056_();
            }
        }
        for (WrappedGoal goal : List.copyOf(goals)) {
            if (goal.m_7620_()) goal.m_8037_();
        }
    }
}
