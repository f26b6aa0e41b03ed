/*
 * Carries a skier's pose from the client to the server. encode and decode walk the record's fields
 * in the same fixed order, so they must change together.
 */
package dev.sytalio.net;

import dev.sytalio.ski.Plant;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The pose a skiing client shows: the skis' yaw, the brake, crash and pole flags, the pole plant,
 * and on a crash how hard it hit.
 */
public record SkiPosePacket(float skiYaw, boolean braking, boolean crashed, boolean poles, Plant plant, float impact) {
    /** Decode reads the fields back in this order. */
    public static void encode(SkiPosePacket msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.skiYaw);
        buf.writeBoolean(msg.braking);
        buf.writeBoolean(msg.crashed);
        buf.writeBoolean(msg.poles);
        // The enum goes as its ordinal in a varint, so reordering Plant's constants changes what
        // the other side reads.
        buf.m_130068_(msg.plant);
        buf.writeFloat(msg.impact);
    }

    public static SkiPosePacket decode(FriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, which gives the read order that matches
        // encode.
        return new SkiPosePacket(buf.readFloat(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.m_130066_(Plant.class), buf.readFloat());
    }
}
