// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's side of its connection on the server.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final Connection connection;

    /** The player's side of the connection; the player list sets it as the player's f_8906_. */
    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        // The game's constructor sets itself as the player's connection. This one ignores both the
        // server and the player.
        this.connection = connection;
    }

    /** Hands the packet to the player's connection. */
    public void send(Packet<?> packet) {
        connection.send(packet);
    }
}
