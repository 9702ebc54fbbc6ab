// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity;

/** Which teleport coordinates are relative to the current ones; callers pass none, so none is listed. */
public enum RelativeMovement {
}
