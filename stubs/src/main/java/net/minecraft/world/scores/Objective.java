// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.scores;

/** A scoreboard objective; the scoreboard keeps it under its name and its scores by holder. */
public class Objective {
}
