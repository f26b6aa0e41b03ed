// Stand-in for Minecraft's ClientPacketListener: the client's connection to a server; here it only has to exist while playing.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
