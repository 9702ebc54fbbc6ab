// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.scores;

/** One score holder's score in an objective. */
public class Score {
    /**
     * Fixed here; Minecraft's score can change.
     */
    private final int score;

    public Score(int score) {
        this.score = score;
    }

    public int m_83400_() {
        return score;
    }
}
