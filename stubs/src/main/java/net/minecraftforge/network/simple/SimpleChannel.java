// Stand-in for Forge's SimpleChannel: messages registered with an encoder, decoder and handler travel as bytes and reach the handler of the other side.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** One registered message type. */
    private record Codec<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /** Registers a built message type; with a direction, it may only travel that way. */
    private synchronized <M> void registerMessage(int index, Class<M> messageType,
            BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer, Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index " + index + " is not a byte");
        }
        if (byIndex.containsKey(index) || byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Message index " + index + " or type " + messageType.getName()
                    + " is already registered on " + name);
        }
        Codec<M> codec = new Codec<>(index, encoder, decoder, messageConsumer, direction);
        byIndex.put(index, codec);
        byType.put(messageType, codec);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, Optional.of(direction));
    }

    /**
     * Sends the message the target's way. Each recipient gets its own decoded copy: the player
     * keeps it (ServerPlayer.packets()), and when the recipient is the player whose client runs
     * here, the client's handler gets it. A server-bound message goes to the server's handler as sent by
     * that player.
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        for (ServerPlayer player : target.getRecipients()) {
            // Forge queues the encoded packet on each player's connection. This stub encodes and
            // decodes at once on the calling thread, and also runs the local client's handler at
            // once, so that handler has already run by the time send returns.
            Object copy = travel(message, NetworkDirection.PLAY_TO_CLIENT);
            player.send(copy);
            if (player == NetworkRegistry.getLocalPlayer()) {
                handle(copy, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
            }
        }
    }

    /** Sends the message from this process's client to the server. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = NetworkRegistry.getLocalPlayer();
        if (sender == null) {
            throw new IllegalStateException("No client is connected to send " + message.getClass().getSimpleName());
        }
        Object copy = travel(message, NetworkDirection.PLAY_TO_SERVER);
        // The server's handler runs at once on the calling thread. Forge runs it only after the
        // packet crosses the connection.
        handle(copy, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    /** Writes the message's index and body to bytes and reads a new message back from them. */
    @SuppressWarnings("unchecked")
    private <M> Object travel(M message, NetworkDirection direction) {
        Codec<M> codec;
        synchronized (this) {
            codec = (Codec<M>) byType.get(message.getClass());
        }
        if (codec == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on " + name);
        }
        if (codec.direction().isPresent() && codec.direction().get() != direction) {
            throw new IllegalStateException("Attempted to send " + message.getClass().getSimpleName() + " "
                    + direction + " but it is registered for " + codec.direction().get());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeByte(codec.index());
            codec.encoder().accept(message, buf);
            Codec<?> reading;
            synchronized (this) {
                reading = byIndex.get((int) buf.readUnsignedByte());
            }
            return reading.decoder().apply(buf);
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void handle(Object message, NetworkEvent.Context context) {
        Codec<M> codec;
        synchronized (this) {
            codec = (Codec<M>) byType.get(message.getClass());
        }
        codec.handler().accept((M) message, () -> context);
    }

    @Override
    public String toString() {
        return "SimpleChannel[" + name + "]";
    }

    /** Builds a message registration step by step. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs as main-thread work, and the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            // This stub refuses a registration without an encoder or a decoder. Forge accepts
            // either one as absent.
            if (encoder == null || decoder == null || consumer == null) {
                throw new IllegalStateException("Message " + type.getSimpleName() + " needs an encoder, a decoder"
                        + " and a consumer");
            }
            channel.registerMessage(id, type, encoder, decoder, consumer, direction);
        }
    }
}
