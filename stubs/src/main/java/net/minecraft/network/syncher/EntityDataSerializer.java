// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.syncher;

/** The kind of value an entity data slot holds. */
public final class EntityDataSerializer<T> {
    /**
     * Minecraft's serializers also write, read and copy values; this one holds nothing.
     */
    EntityDataSerializer() {
    }
}
