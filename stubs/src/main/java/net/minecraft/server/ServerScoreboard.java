// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;

/** The server's objectives and each score holder's score in them. */
public class ServerScoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<Objective, Map<String, Score>> scores = new HashMap<>();

    /** getObjective by name, or null. */
    public Objective m_83477_(String name) {
        return objectives.get(name);
    }

    /** hasPlayerScore. */
    public boolean m_83461_(String holder, Objective objective) {
        Map<String, Score> byHolder = scores.get(objective);
        return byHolder != null && byHolder.containsKey(holder);
    }

    /** getOrCreatePlayerScore: a score that starts at 0. */
    public Score m_83471_(String holder, Objective objective) {
        return scores.computeIfAbsent(objective, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(holder, ignored -> new Score(0));
    }

    /** Host side: the objective with this name, added if missing. */
    public Objective addObjective(String name) {
        return objectives.computeIfAbsent(name, Objective::new);
    }

    /** Host side: sets a holder's score in the named objective (added if missing). */
    public void setScore(String holder, String objective, int value) {
        scores.computeIfAbsent(addObjective(objective), ignored -> new LinkedHashMap<>()).put(holder, new Score(value));
    }
}
