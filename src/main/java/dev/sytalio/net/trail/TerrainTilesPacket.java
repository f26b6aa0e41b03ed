/*
 * Serialises a reply of terrain tiles. Each entry carries its cell, a version and a known value,
 * then four SAMPLES-long arrays for heights, colours, canopy and canopy colours unless the tile is
 * blank. Decode rejects counts above MOST_TILES.
 */
package dev.sytalio.net.trail;

import dev.sytalio.trail.TerrainTile;
import dev.sytalio.trail.TileGrid;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A batch of terrain-scan tiles answering a {@link TerrainRequestPacket}, each with the tile cell
 * it belongs in.
 */
public record TerrainTilesPacket(List<TerrainTilesPacket.Entry> tiles) {

	/** Bound on one reply. */
	public static final int MOST_TILES = 16;

	public record Entry(TileGrid.Tile place, TerrainTile tile) {}

	public static void encode(TerrainTilesPacket msg, FriendlyByteBuf buf) {
		buf.m_130130_(msg.tiles.size());
		for (Entry entry : msg.tiles) {
			TerrainTile t = entry.tile;
			buf.writeInt(entry.place.x());
			buf.writeInt(entry.place.z());
			buf.writeLong(t.version());
			buf.writeLong(t.known());
			// Decode reads the arrays only when known is nonzero, so a tile must skip them exactly
			// when its known value is zero; otherwise the reader falls out of step with the
			// stream.
			if (t.blank()) continue; // nothing to draw, just the fact
			// Decode reads exactly SAMPLES values per array, so each array written here must have
			// that length.
			for (short h : t.heights()) buf.writeShort(h);
			buf.writeBytes(t.colours());
			for (short d : t.canopy()) buf.writeShort(d);
			buf.writeBytes(t.canopyColours());
		}
	}

	public static TerrainTilesPacket decode(FriendlyByteBuf buf) {
		int count = buf.m_130242_();
		if (count > MOST_TILES) throw new DecoderException("too many terrain tiles: " + count);
		List<Entry> tiles = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			TileGrid.Tile place = new TileGrid.Tile(buf.readInt(), buf.readInt());
			long version = buf.readLong();
			long known = buf.readLong();
			// Arrays are allocated at full size even for blank tiles, which therefore decode as
			// all-zero samples.
			short[] heights = new short[TerrainTile.SAMPLES];
			byte[] colours = new byte[TerrainTile.SAMPLES];
			short[] canopy = new short[TerrainTile.SAMPLES];
			byte[] canopyColours = new byte[TerrainTile.SAMPLES];
			if (known != 0L) {
				for (int t = 0; t < heights.length; t++) heights[t] = buf.readShort();
				buf.readBytes(colours);
				for (int t = 0; t < canopy.length; t++) canopy[t] = buf.readShort();
				buf.readBytes(canopyColours);
			}
			tiles.add(new Entry(place, new TerrainTile(heights, colours, canopy, canopyColours, known, version)));
		}
		return new TerrainTilesPacket(tiles);
	}
}
