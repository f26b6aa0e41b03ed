/*
 * Carries the driving client's cat state for one tick to the server: entity id, position, yaw,
 * drive sign and tip flag. They are written in the order decode reads them back.
 */
package dev.sytalio.net.cat;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Where the driver's client put a cat this tick, the sign of the drive it held (-1, 0 or 1) and
 * whether it is tipping. Doubles and floats go whole, so NaN and infinities arrive for the
 * server to refuse.
 */
public record CatDrivePacket(int cat, double x, double y, double z, float yaw, int drive, boolean tip) {
    /** Decode reads the fields back in this order. */
    public static void encode(CatDrivePacket msg, FriendlyByteBuf buf) {
        // The cat is named by its entity id, written as a varint.
        buf.m_130130_(msg.cat);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat(msg.yaw);
        // drive is written as one byte, so only values from -128 to 127 survive. -1, 0 and 1 come
        // back unchanged, because readByte sign-extends.
        buf.writeByte(msg.drive);
        buf.writeBoolean(msg.tip);
    }

    public static CatDrivePacket decode(FriendlyByteBuf buf) {
        return new CatDrivePacket(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readByte(), buf.readBoolean());
    }
}
