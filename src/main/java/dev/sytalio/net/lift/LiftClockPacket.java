package dev.sytalio.net.lift;

import dev.sytalio.lift.LiftClock;
import dev.sytalio.lift.LiftSpeed;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One lift's motion, and the controls that set it: the travel, the speed, the switches and the
 * speed setting.
 */
public record LiftClockPacket(
    UUID id,
    double travel,
    double speed,
    boolean on,
    boolean stopped,
    boolean powered,
    LiftSpeed setting
) {
    /** The target {@link LiftClock} works out from these controls. */
    public double target() {
        // Worked out from the switches and setting on each call, so it is never written to the
        // buffer.
        return LiftClock.target(on, stopped, powered, setting);
    }

    /**
     * This layout is also nested inside every LiftLinesPacket entry, so changing it changes that
     * packet's format too.
     */
    public static void encode(LiftClockPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.id);
        buf.writeDouble(msg.travel);
        buf.writeDouble(msg.speed);
        buf.writeBoolean(msg.on);
        buf.writeBoolean(msg.stopped);
        buf.writeBoolean(msg.powered);
        buf.m_130068_(msg.setting);
    }

    public static LiftClockPacket decode(FriendlyByteBuf buf) {
        return new LiftClockPacket(
            buf.m_130259_(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.m_130066_(LiftSpeed.class)
        );
    }
}
