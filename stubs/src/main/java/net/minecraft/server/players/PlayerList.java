// Stand-in for Minecraft's PlayerList: the players on the server; joining and leaving go through it.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * A player joins: it is listed, its profile remembered, it is put into its level, and the event bus is told
     * (PlayerLoggedInEvent).
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        server.m_129927_().add(player.m_36316_());
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player joins through a connection: the packets sent to it from now on go out through that connection. */
    public void m_11261_(Connection connection, ServerPlayer player) {
        player.f_8906_ = new ServerGamePacketListenerImpl(server, connection, player);
        placeNewPlayer(player);
    }

    /** A player leaves: the event bus is told (PlayerLoggedOutEvent), then it leaves its level and the list. */
    public void m_11286_(ServerPlayer player) {
        if (!players.contains(player)) return;
        // Nothing is saved here. The game saves the player's data before the player leaves its
        // level.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_146870_();
        players.remove(player);
    }

    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) return player;
        }
        return null;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** Every player leaves, as when the server stops. */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) m_11286_(player);
    }
}
