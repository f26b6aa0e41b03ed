package dev.sytalio.net.trail;

import dev.sytalio.trail.TrailTrace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** Opens the trail naming screen with the trail's points; at most 64 points are kept on decode. */
public record TrailScreenPacket(List<BlockPos> points) {

	public static void encode(TrailScreenPacket msg, FriendlyByteBuf buf) {
		buf.m_236828_(msg.points, (b, pos) -> b.m_130064_(pos));
	}

	public static TrailScreenPacket decode(FriendlyByteBuf buf) {
		// Every point is read so the buffer stays in step, then only the first 64 are kept; encode
		// does not cap, so longer lists are cut on arrival.
		return new TrailScreenPacket(buf.m_236838_(ArrayList::new, FriendlyByteBuf::m_130135_)
				.stream().limit(TrailTrace.MAX_POINTS).toList());
	}
}
