// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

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

        /** Host side: sender is the sending player for PLAY_TO_SERVER, null for PLAY_TO_CLIENT. */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The player who sent the packet to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /**
         * Runs the work now, on the calling (game) thread; a failure is logged, as the game's task
         * queue does, and ends the returned future exceptionally.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException error) {
                LOGGER.error("Error running packet work ({})", direction, error);
                return CompletableFuture.failedFuture(error);
            }
        }

        /** The loopback has handed the packet over already, so the mark changes nothing. */
        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
