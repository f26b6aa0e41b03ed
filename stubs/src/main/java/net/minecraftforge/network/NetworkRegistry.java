// Stand-in for Forge's NetworkRegistry: makes the named channels, and knows which player's client runs in this process.
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new HashMap<>();
    private static volatile ServerPlayer localPlayer;

    /**
     * A new channel. Client and server are the same build here, so the version checks always
     * agree; they are kept for the caller's sake.
     */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        synchronized (CHANNELS) {
            if (CHANNELS.containsKey(name)) {
                throw new IllegalArgumentException("Network channel " + name + " is already registered");
            }
            String version = networkProtocolVersion.get();
            // Forge makes no such self-check when a channel is created; it compares versions only
            // when a client connects.
            if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
                throw new IllegalArgumentException("Network channel " + name + " refuses its own version " + version);
            }
            SimpleChannel channel = new SimpleChannel(name);
            CHANNELS.put(name, channel);
            return channel;
        }
    }

    /**
     * The player whose client runs in this process: client-bound packets to it reach the
     * client-side handlers, and packets the client sends to the server come from it. Null (a
     * dedicated server) means client handlers never run.
     */
    @Nullable
    public static ServerPlayer getLocalPlayer() {
        return localPlayer;
    }

    public static void setLocalPlayer(@Nullable ServerPlayer player) {
        localPlayer = player;
    }
}
