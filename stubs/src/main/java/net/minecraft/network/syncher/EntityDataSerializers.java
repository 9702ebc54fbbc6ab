// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    /**
     * These are not registered here, unlike Minecraft, which registers each serializer under a
     * network id.
     */
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>();

    private EntityDataSerializers() {
    }
}
