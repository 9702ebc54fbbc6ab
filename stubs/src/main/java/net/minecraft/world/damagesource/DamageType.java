// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.damagesource;

/** A kind of damage; the stand-in knows damage types only by their keys (DamageTypes). */
public final class DamageType {
}
