// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A loopback channel: a sent message is encoded at once into a FriendlyByteBuf after its one-byte
 * index, and the bytes cross to the receiving side, as over a connection: they are queued on that
 * side's executor (the server's, or the client's), and when that side next runs its tasks they are
 * decoded by the index read back and handed to the handler, with a context for the direction they
 * travel whose enqueueWork queues on the same executor. Client and server share this JVM; the
 * server side's sender of client packets is the local player the host sets with
 * {@link #setLocalPlayer(ServerPlayer)}. A player whose connection is remote (another client,
 * not this JVM's) gets the bytes over it: its client decodes them and shows what it received.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
    private static volatile ServerPlayer localPlayer;
    /** The local client's connection: opened at login, kept when a respawn replaces the player, closed at logout. */
    private static volatile Object connection;

    private final ResourceLocation name;
    private final boolean versionAccepted;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    /** Host side (from NetworkRegistry.ChannelBuilder). */
    public SimpleChannel(ResourceLocation name, boolean versionAccepted) {
        this.name = name;
        this.versionAccepted = versionAccepted;
    }

    /**
     * Host side: the player of this JVM's client, as the server sees it (null when none is logged in).
     * A player set while another is set (a respawn) keeps the connection, and what is queued on it.
     */
    public static void setLocalPlayer(ServerPlayer player) {
        if (player == null) connection = null;
        else if (localPlayer == null) connection = new Object();
        localPlayer = player;
    }

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
    }

    public synchronized <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder,
                                                 BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                                 Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Message index " + index + " used twice on " + name);
        if (byType.containsKey(type)) throw new IllegalArgumentException("Message type " + type.getName() + " registered twice on " + name);
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        byIndex.put(index, message);
        byType.put(type, message);
    }

    /**
     * Sends a message from the server to the clients the target reaches: to this JVM's client, or
     * over a remote player's connection, whose client reads it and shows it under that name.
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : recipients(target)) {
            if (player == localPlayer) {
                deliver(message, NetworkDirection.PLAY_TO_CLIENT, Minecraft.m_91087_()::execute);
            } else if (player.f_8906_.isRemote() && !player.m_9232_()) {
                ByteBuf raw = encode(message);
                Object decoded = raw == null ? null : decode(raw, NetworkDirection.PLAY_TO_CLIENT);
                if (decoded != null) player.f_8906_.received(decoded);
            }
        }
    }

    /** Sends a message from this JVM's client to the server, as the local player (none: no connection, dropped). */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = localPlayer;
        if (sender == null) {
            LOGGER.warn("No connection to a server; {} on channel {} dropped", message.getClass().getSimpleName(), name);
            return;
        }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender.m_20194_());
    }

    private static List<ServerPlayer> recipients(PacketDistributor.PacketTarget target) {
        if (target.getDistributor() == PacketDistributor.PLAYER) {
            return target.getInput() instanceof ServerPlayer player ? List.of(player) : List.of();
        }
        // The tracking targets: every connected client is near everything the server tracks.
        ServerPlayer local = localPlayer;
        return local == null ? List.of() : List.copyOf(local.m_20194_().m_6846_().m_11314_());
    }

    /**
     * Encodes the message and queues the bytes on the receiving side's executor, where they are
     * decoded and handed to the handler unless the connection they crossed has closed meanwhile. A
     * client packet's sender is the connection's player when it is handled.
     */
    private <M> void deliver(M message, NetworkDirection direction, Executor receiver) {
        ByteBuf raw = encode(message);
        if (raw == null) return;
        Object crossed = connection;
        receiver.execute(() -> {
            if (crossed != connection) return;
            Object decoded = decode(raw, direction);
            if (decoded == null) return;
            ServerPlayer sender = direction == NetworkDirection.PLAY_TO_SERVER ? localPlayer : null;
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender, receiver);
            handler(decoded).accept(decoded, () -> context);
        });
    }

    /** The message after its one-byte index, or null when the channel refused its version. */
    @SuppressWarnings("unchecked")
    private <M> ByteBuf encode(M message) {
        Message<M> sent = (Message<M>) byType.get(message.getClass());
        if (sent == null) throw new IllegalArgumentException("Message type " + message.getClass().getName() + " is not registered on " + name);
        if (!versionAccepted) {
            LOGGER.warn("Channel {} refused its own protocol version; {} dropped", name, message.getClass().getSimpleName());
            return null;
        }
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(sent.index());
        sent.encoder().accept(message, new FriendlyByteBuf(raw));
        return raw;
    }

    /** The receiving side: the message of the index read back, or null when it travels the wrong way. */
    private Object decode(ByteBuf raw, NetworkDirection direction) {
        Message<?> received = byIndex.get((int) raw.readUnsignedByte());
        if (received.direction().isPresent() && received.direction().get() != direction) {
            LOGGER.error("{} on channel {} is registered for {}, not {}; dropped", received.type().getSimpleName(),
                    name, received.direction().get(), direction);
            return null;
        }
        Object decoded = received.decoder().apply(new FriendlyByteBuf(raw));
        if (raw.isReadable()) {
            LOGGER.warn("{} on channel {} left {} bytes unread after decoding", received.type().getSimpleName(), name,
                    raw.readableBytes());
        }
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private BiConsumer<Object, Supplier<NetworkEvent.Context>> handler(Object decoded) {
        return (BiConsumer<Object, Supplier<NetworkEvent.Context>>) (BiConsumer<?, ?>) byType.get(decoded.getClass()).handler();
    }
}
