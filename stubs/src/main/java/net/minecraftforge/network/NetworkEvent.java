// Stand-in for Forge's NetworkEvent: the context a packet handler is given (sender, work for the main thread).
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, @Nullable ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player who sent a packet to the server; null for a packet the client receives. */
        @Nullable
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work; the stand-in handles packets on the main thread already, so it runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // An exception thrown by the work reaches the caller here. In Forge it completes the
            // returned future instead.
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) {
        }
    }
}
