/*
 * Animates per-objective progress bars for the quest HUD. receive records each objective's target
 * fraction from a progress snapshot under a quest/stage/objective key and starts a 400 ms tween
 * from the bar's current value when the target changes. value and pulse read the tween at a given
 * time. Keys missing from the latest snapshot are dropped.
 */
package net.evvavo.shels_quest_book.client.quest.hud;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;

public class QuestHudProgress {
    public static final long DURATION = 400;
    /**
     * One tween: from and to are fractions in [0, 1], start is the time it began, and time is
     * clamped so values before start or after DURATION hold at the ends.
     */
    private record Bar(float from, float to, long start) {
        float at(long now) {
            float time = Math.max(0, Math.min(1, (now - start) / (float)DURATION));
            // Increases ease out cubically and decreases use smoothstep. For 0.2 to 0.6 at 200 ms,
            // time 0.5 gives eased 1 - 0.125 = 0.875, so the value is 0.55.
            float eased = to > from ? 1 - (1 - time) * (1 - time) * (1 - time)
                    : time * time * (3 - 2 * time);
            return from + (to - from) * eased;
        }

        /**
         * Only increases pulse. Over 600 ms a sine arch is damped by (1 - time), so at 150 ms it
         * is sin(π/4)·0.75 ≈ 0.53 and it returns to 0 at the end.
         */
        float pulse(long now) {
            if (to <= from || now < start) return 0;
            float time = Math.min(1, (float)(now - start) / 600);
            return (float)Math.sin(Math.PI * time) * (1 - time);
        }
    }

    private final Map<String, Bar> bars = new HashMap<>();

    /**
     * Lookups key on the entry's current stage index, so they only find bars that receive stored
     * under that same stage.
     */
    private static String key(S2CQuestProgressPacket.Entry entry, String objective) {
        return entry.quest().id() + "#" + entry.stageIndex() + "#" + objective;
    }

    public void receive(List<S2CQuestProgressPacket.Entry> entries, long now) {
        HashSet<String> visible = new HashSet<>();
        for (var entry : entries) {
            for (var objective : entry.quest().objectives()) {
                // The stage is the first whose objectives contain this one, or 0 when there are no
                // stages or no match.
                int stage = entry.quest().stages().isEmpty() ? 0 : IntStream.range(0, entry.quest().stages().size())
                        .filter(index -> entry.quest().stages().get(index).objectives().contains(objective))
                        .findFirst().orElse(0);
                String stageKey = entry.quest().id() + "#" + stage + "#" + objective.id();
                visible.add(stageKey);
                // The fraction of the required count, clamped to [0, 1], with a missing count read
                // as 0.
                float target = Math.max(0, Math.min(1, entry.counts().getOrDefault(objective.id(), 0) / (float)objective.count()));
                Bar previous = bars.get(stageKey);
                // A new bar starts settled at its target so it does not animate in. A changed
                // target restarts from the current animated value, so an update arriving mid-tween
                // continues smoothly.
                if (previous == null) bars.put(stageKey, new Bar(target, target, now));
                else if (previous.to() != target) bars.put(stageKey, new Bar(previous.at(now), target, now));
            }
        }
        // Bars for objectives absent from this snapshot are discarded.
        bars.keySet().retainAll(visible);
    }

    /**
     * Returns fallback when no bar exists for this key.
     */
    public float value(S2CQuestProgressPacket.Entry entry, String objective, float fallback, long now) {
        Bar bar = bars.get(key(entry, objective));
        return bar == null ? fallback : bar.at(now);
    }

    public void reset() {
        bars.clear();
    }

    public float pulse(S2CQuestProgressPacket.Entry entry, String objective, long now) {
        Bar bar = bars.get(key(entry, objective));
        return bar == null ? 0 : bar.pulse(now);
    }
}
