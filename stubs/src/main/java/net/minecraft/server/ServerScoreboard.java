// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;

/** The server's objectives (none here) and each score holder's score in them. */
public class ServerScoreboard {
    private final Map<Objective, Map<String, Score>> scores = new HashMap<>();

    /** getObjective by name: none, as only the game's commands add objectives. */
    public Objective m_83477_(String name) {
        return null;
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
}
