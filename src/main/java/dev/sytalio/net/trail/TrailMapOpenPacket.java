package dev.sytalio.net.trail;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** Opens the shared trail map, optionally tied to a board position. */
public record TrailMapOpenPacket(@Nullable BlockPos board) {

	/**
	 * The board may be null, so encode and decode must use the matching optional pair for it to
	 * come back as null.
	 */
	public static void encode(TrailMapOpenPacket msg, FriendlyByteBuf buf) {
		buf.m_236821_(msg.board, (b, pos) -> b.m_130064_(pos));
	}

	public static TrailMapOpenPacket decode(FriendlyByteBuf buf) {
		return new TrailMapOpenPacket(buf.m_236868_(FriendlyByteBuf::m_130135_));
	}
}
