/*
 * Serialises what one sign board shows for its screen as the position, board index, rating, arrow
 * and name, using the same field layout as the edit packet.
 */
package dev.sytalio.net.sign;

import dev.sytalio.sign.Rating;
import dev.sytalio.sign.TrailArrow;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** What a board currently shows, for opening its screen. */
public record SignScreenPacket(BlockPos pos, int board, Rating rating, TrailArrow arrow, String name) {
    /**
     * Cap on the name length, used on both the write and the read. It equals the edit packet's
     * cap.
     */
    private static final int LONGEST = 48;

    public static void encode(SignScreenPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.board);
        buf.m_130068_(msg.rating);
        buf.m_130068_(msg.arrow);
        buf.m_130072_(msg.name, LONGEST);
    }

    public static SignScreenPacket decode(FriendlyByteBuf buf) {
        return new SignScreenPacket(
            buf.m_130135_(), buf.m_130242_(), buf.m_130066_(Rating.class), buf.m_130066_(TrailArrow.class), buf.m_130136_(LONGEST)
        );
    }
}
