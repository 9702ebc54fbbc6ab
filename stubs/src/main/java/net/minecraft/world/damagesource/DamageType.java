// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.damagesource;

/** A kind of damage, known by its message id. */
public record DamageType(String msgId) {
}
