// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;

/**
 * The server's objectives, by name, and each score holder's score in them. The game's
 * /scoreboard command makes objectives and sets scores; here the host does (the launcher's score
 * line).
 */
public class ServerScoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<Objective, Map<String, Score>> scores = new HashMap<>();

    /** getObjective by name, or null. */
    public Objective m_83477_(String name) {
        return objectives.get(name);
    }

    /** Host side: sets the holder's score in the objective of that name, making the objective when it is new. */
    public void setScore(String holder, String name, int value) {
        Objective objective = objectives.computeIfAbsent(name, ignored -> new Objective());
        scores.computeIfAbsent(objective, ignored -> new LinkedHashMap<>()).put(holder, new Score(value));
    }

    /** hasPlayerScore. */
    public boolean m_83461_(String holder, Objective objective) {
        Map<String, Score> byHolder = scores.get(objective);
        return byHolder != null && byHolder.containsKey(holder);
    }

    /** getOrCreatePlayerScore: a score that starts at 0. */
    public Score m_83471_(String holder, Objective objective) {
        // Minecraft's ServerScoreboard sends each score change to the players; this one tells no
        // one.
        return scores.computeIfAbsent(objective, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(holder, ignored -> new Score(0));
    }
}
