// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Holder of the context handed to a packet handler. */
public class NetworkEvent {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkEvent.class);

    private NetworkEvent() {
    }

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Executor executor;

        /**
         * Host side: sender is the sending player for PLAY_TO_SERVER, null for PLAY_TO_CLIENT;
         * executor is the receiving side's (the server's or the client's) main-thread task queue.
         */
        public Context(NetworkDirection direction, ServerPlayer sender, Executor executor) {
            this.direction = direction;
            this.sender = sender;
            this.executor = executor;
        }

        /** The player who sent the packet to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /**
         * Queues the work on the receiving side's executor: it runs when that side next runs its
         * tasks. A failure is logged, as the game's task queue does, and ends the returned future
         * exceptionally.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            executor.execute(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException error) {
                    LOGGER.error("Error running packet work ({})", direction, error);
                    done.completeExceptionally(error);
                }
            });
            return done;
        }

        /** The loopback has handed the packet over already, so the mark changes nothing. */
        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
