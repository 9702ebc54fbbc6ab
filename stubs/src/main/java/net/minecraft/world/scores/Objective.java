// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.scores;

/** A scoreboard objective; only the game's commands add them, so the stand-in has none. */
public class Objective {
}
