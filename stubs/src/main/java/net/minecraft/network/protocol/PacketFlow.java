// Stand-in for Minecraft's PacketFlow: the way packets travel on a connection.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
