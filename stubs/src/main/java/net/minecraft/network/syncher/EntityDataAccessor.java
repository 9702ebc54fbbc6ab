// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.syncher;

/** A slot of an entity class's synced data, by its id. */
public record EntityDataAccessor<T>(int id) {
}
