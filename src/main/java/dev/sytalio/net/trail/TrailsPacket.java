package dev.sytalio.net.trail;

import dev.sytalio.sign.Rating;
import dev.sytalio.trail.TrailTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/** The level's named trails, everything the map screen draws and filters by. */
public record TrailsPacket(List<TrailsPacket.View> trails) {

	/** Most trails written into one packet. */
	public static final int MOST_TRAILS = 1024;

	/** One trail as the map screen needs to know it: its points, who owns it, and whether the
	 * viewer may manage it. */
	public record View(UUID id, String name, Rating rating, UUID owner, String ownerName,
					   boolean manage, List<BlockPos> points) {}

	public static void encode(TrailsPacket msg, FriendlyByteBuf buf) {
		// At most 1024 trails are written, later ones in list order dropped; their point lists are
		// not capped here.
		buf.m_236828_(msg.trails.stream().limit(MOST_TRAILS).toList(), (b, t) -> {
			b.m_130077_(t.id);
			// Names and owner names are bounded at 64 here, not the 48 used when saving; decode
			// reads with the same 64.
			b.m_130072_(t.name, 64);
			b.m_130068_(t.rating);
			b.m_130077_(t.owner);
			b.m_130072_(t.ownerName, 64);
			b.writeBoolean(t.manage);
			b.m_236828_(t.points, (bb, pos) -> bb.m_130064_(pos));
		});
	}

	public static TrailsPacket decode(FriendlyByteBuf buf) {
		return new TrailsPacket(buf.m_236838_(ArrayList::new, b -> {
			UUID id = b.m_130259_();
			String name = b.m_130136_(64);
			Rating rating = b.m_130066_(Rating.class);
			UUID owner = b.m_130259_();
			String ownerName = b.m_130136_(64);
			boolean manage = b.readBoolean();
			// All points are read to keep the buffer aligned, but only the first 64 per trail are
			// kept.
			List<BlockPos> pts = b.m_236838_(ArrayList::new, FriendlyByteBuf::m_130135_)
					.stream().limit(TrailTrace.MAX_POINTS).toList();
			return new View(id, name, rating, owner, ownerName, manage, pts);
		}));
	}
}
