// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.core;

/** A block face. Callers only pass none (a capability asked for without a side), so none is listed. */
public enum Direction {
}
