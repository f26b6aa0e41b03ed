/*
 * Serialises the list of lift views for drawing. Each view is written as its id, support
 * positions, heights, carrier, a nested motion record and name, and decode rebuilds it in that
 * order.
 */
package dev.sytalio.net.lift;

import dev.sytalio.lift.Carrier;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * The lifts to be drawn: each one's supports, heights, carrier, motion and name.
 */
public record LiftLinesPacket(List<LiftLinesPacket.View> lines) {
    public static void encode(LiftLinesPacket msg, FriendlyByteBuf buf) {
        buf.m_236828_(msg.lines, (b, line) -> {
            b.m_130077_(line.id);
            b.m_236828_(line.supports, (sb, pos) -> sb.m_130064_(pos));
            b.m_236828_(line.heights, (hb, height) -> hb.m_130130_(height));
            b.m_130068_(line.carrier);
            // Reuses the motion packet's own encoding, so any change to its fields changes this
            // layout too, and the matching decode step must stay in step.
            LiftClockPacket.encode(line.state, b);
            b.m_130070_(line.name);
        });
    }

    public static LiftLinesPacket decode(FriendlyByteBuf buf) {
        // Record arguments are evaluated left to right, so each view's fields are read in encode's
        // order.
        return new LiftLinesPacket(buf.m_236845_(b -> new View(
            b.m_130259_(),
            b.m_236845_(sb -> sb.m_130135_()),
            b.m_236845_(hb -> hb.m_130242_()),
            b.m_130066_(Carrier.class),
            LiftClockPacket.decode(b),
            b.m_130277_()
        )));
    }

    /** A lift to draw, its trackwork, and its current motion. */
    public record View(
        UUID id,
        List<BlockPos> supports,
        List<Integer> heights,
        Carrier carrier,
        LiftClockPacket state,
        String name
    ) {}
}
