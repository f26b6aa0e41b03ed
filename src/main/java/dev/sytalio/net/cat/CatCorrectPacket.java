/*
 * Serialises a cat's entity id, position and yaw for the network, and decode reads the fields back
 * in the order encode writes them.
 */
package dev.sytalio.net.cat;

import net.minecraft.network.FriendlyByteBuf;

/** A position and yaw for one cat, identified by its entity id. */
public record CatCorrectPacket(int cat, double x, double y, double z, float yaw) {
    public static void encode(CatCorrectPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.cat);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat(msg.yaw);
    }

    public static CatCorrectPacket decode(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, which keeps the reads in wire order.
        return new CatCorrectPacket(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
    }
}
