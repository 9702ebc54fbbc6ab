// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.advancements;

/** A player's progress on one advancement: done once granted. */
public class AdvancementProgress {
    private boolean done;

    public boolean m_8193_() {
        // A flag here; Minecraft derives it from the criteria met.
        return done;
    }

    /** Host side: grants (true) or revokes (false) the advancement. */
    public void setDone(boolean done) {
        this.done = done;
    }
}
