// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.util.profiling;

/** Timing sections of work; the stand-in measures nothing. */
public interface ProfilerFiller {
}
