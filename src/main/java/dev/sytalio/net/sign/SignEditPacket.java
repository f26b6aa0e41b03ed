/*
 * Serialises an edit to one sign board as the position, board index, rating, arrow and name, and
 * decode reads them back in the order encode writes them.
 */
package dev.sytalio.net.sign;

import dev.sytalio.sign.Rating;
import dev.sytalio.sign.TrailArrow;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** An edit to one board of a sign: its rating, arrow and name. */
public record SignEditPacket(BlockPos pos, int board, Rating rating, TrailArrow arrow, String name) {
    /**
     * Cap on the name length, passed to both the write and the read. It matches the screen
     * packet's cap.
     */
    private static final int LONGEST = 48;

    public static void encode(SignEditPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.board);
        buf.m_130068_(msg.rating);
        buf.m_130068_(msg.arrow);
        buf.m_130072_(msg.name, LONGEST);
    }

    public static SignEditPacket decode(FriendlyByteBuf buf) {
        return new SignEditPacket(
            buf.m_130135_(), buf.m_130242_(), buf.m_130066_(Rating.class), buf.m_130066_(TrailArrow.class),
            buf.m_130136_(LONGEST)
        );
    }
}
