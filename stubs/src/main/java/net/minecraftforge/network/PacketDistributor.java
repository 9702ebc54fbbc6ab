// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Where a server-to-client packet goes: PLAYER reaches that player's client (this JVM's, or a
 * remote one), and the tracking targets reach every connected client once.
 */
public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>();
    public static final PacketDistributor<ChunkAccess> TRACKING_CHUNK = new PacketDistributor<>();

    private PacketDistributor() {
    }

    public PacketTarget with(Supplier<? extends T> input) {
        return new PacketTarget(this, input);
    }

    /** A distributor with its argument (read when the packet is sent). */
    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Supplier<?> input;

        private PacketTarget(PacketDistributor<?> distributor, Supplier<?> input) {
            this.distributor = distributor;
            this.input = input;
        }

        /** Host side: the distributor. */
        public PacketDistributor<?> getDistributor() {
            return distributor;
        }

        /** Host side: the distributor's argument, read now. */
        public Object getInput() {
            return input.get();
        }
    }
}
