/*
 * Sends the tiles the sender already holds, each as an x and z cell plus a version, capped at
 * MOST_TILES entries both when written and when read.
 */
package dev.sytalio.net.trail;

import dev.sytalio.trail.TileGrid;

import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Asks for terrain tiles, listing the tiles the sender already has together with their versions.
 */
public record TerrainRequestPacket(Map<TileGrid.Tile, Long> have) {

	/** Bound on the have-list. */
	public static final int MOST_TILES = 256;

	public static void encode(TerrainRequestPacket msg, FriendlyByteBuf buf) {
		// The count is clamped so it matches what the loop emits; for example, 300 entries write a
		// count of 256, and the loop breaks on the 257th.
		buf.m_130130_(Math.min(msg.have.size(), MOST_TILES));
		int written = 0;
		for (var entry : msg.have.entrySet()) {
			if (written++ >= MOST_TILES) break;
			buf.writeInt(entry.getKey().x());
			buf.writeInt(entry.getKey().z());
			buf.writeLong(entry.getValue());
		}
	}

	public static TerrainRequestPacket decode(FriendlyByteBuf buf) {
		int count = buf.m_130242_();
		// Rejecting an oversized count before reading any entries keeps one packet from driving
		// unbounded work.
		if (count > MOST_TILES) throw new DecoderException("too many terrain tiles: " + count);
		Map<TileGrid.Tile, Long> have = new LinkedHashMap<>();
		for (int i = 0; i < count; i++) have.put(new TileGrid.Tile(buf.readInt(), buf.readInt()), buf.readLong());
		return new TerrainRequestPacket(have);
	}
}
