// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

/** One player's progress on each advancement. */
public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress m_135996_(Advancement advancement) {
        // New progress gets no criteria here; Minecraft fills in the advancement's criteria.
        return progress.computeIfAbsent(advancement, ignored -> new AdvancementProgress());
    }

    /** Host side: grants the advancement (the launcher's stand-in for earning it). */
    public void award(Advancement advancement) {
        m_135996_(advancement).setDone(true);
    }
}
