// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.level;

import java.util.Locale;

/** A game mode. */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    /** The lower-case name ("survival"). */
    public String m_46405_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
