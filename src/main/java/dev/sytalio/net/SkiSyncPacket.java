/*
 * Carries one player's gear, design, stance and pose to clients, naming the player by entity id.
 * Fields are written in a fixed order that decode reads back in the same order.
 */
package dev.sytalio.net;

import dev.sytalio.common.SkiData;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.Plant;

import net.minecraft.network.FriendlyByteBuf;

/** What one player's gear looks like, for everyone who draws that player. */
public record SkiSyncPacket(int entityId, Gear gear, String design, boolean goofy, float skiYaw,
                            boolean braking, boolean crashed, boolean poles, Plant plant) {
    /** Decode reads the fields back in this order. */
    public static void encode(SkiSyncPacket msg, FriendlyByteBuf buf) {
        // The entity id goes as a varint, so small ids take fewer bytes.
        buf.m_130130_(msg.entityId);
        buf.m_130068_(msg.gear);
        // The design is capped at SkiData.MAX_DESIGN_LENGTH on both sides. A longer string fails
        // when it is encoded, and a longer one that is received fails when it is decoded.
        buf.m_130072_(msg.design, SkiData.MAX_DESIGN_LENGTH);
        buf.writeBoolean(msg.goofy);
        buf.writeFloat(msg.skiYaw);
        buf.writeBoolean(msg.braking);
        buf.writeBoolean(msg.crashed);
        buf.writeBoolean(msg.poles);
        buf.m_130068_(msg.plant);
    }

    public static SkiSyncPacket decode(FriendlyByteBuf buf) {
        // Gear and Plant are read back as enum ordinals, so both ends need the same constant
        // order.
        return new SkiSyncPacket(buf.m_130242_(), buf.m_130066_(Gear.class), buf.m_130136_(SkiData.MAX_DESIGN_LENGTH),
                buf.readBoolean(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.m_130066_(Plant.class));
    }
}
