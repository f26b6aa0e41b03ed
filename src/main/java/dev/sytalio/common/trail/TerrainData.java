package dev.sytalio.common.trail;

import com.mojang.logging.LogUtils;

import dev.sytalio.trail.TerrainTile;
import dev.sytalio.trail.TileGrid;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The sampled terrain of one dimension, kept in the world's data folder so a
 * sample survives a restart. Tiles that have never held anything are not kept,
 * so the file holds only terrain that has actually been seen.
 */
public final class TerrainData extends SavedData {

	/**
	 * The file name under the world's data folder; changing it leaves terrain already saved under
	 * the old name unread.
	 */
	private static final String NAME = "sytalio_terrain";

	private final Map<TileGrid.Tile, TerrainTile> tiles = new LinkedHashMap<>();

	public static TerrainData of(ServerLevel level) {
		return level.m_8895_().m_164861_(TerrainData::load, TerrainData::new, NAME);
	}

	public Map<TileGrid.Tile, TerrainTile> tiles() {
		return tiles;
	}

	/** The tile that things are being drawn into, created empty if there is none yet. */
	public TerrainTile tile(TileGrid.Tile tile) {
		// The new empty tile is stored in the map, so asking for a tile always leaves an entry
		// behind, and the save below then skips it until it holds something.
		return tiles.computeIfAbsent(tile, key -> new TerrainTile());
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag saved = new ListTag();
		// Entries come out in insertion order, since the map is a LinkedHashMap.
		tiles.forEach((place, tile) -> {
			// A blank tile is left out of the file, so it loads back as no entry at all rather
			// than as an empty one.
			if (tile.blank()) {
				return;
			}
			CompoundTag entry = new CompoundTag();
			entry.m_128405_("X", place.x());
			entry.m_128405_("Z", place.z());
			entry.m_128356_("Version", tile.version());
			entry.m_128356_("Known", tile.known());

			// 16384 samples at two bytes each is 32768 bytes; a heights array longer than 16384
			// would overflow the buffer.
			ByteBuffer heights = ByteBuffer.allocate(32768);
			for (short height : tile.heights()) {
				heights.putShort(height);
			}
			entry.m_128382_("Heights", heights.array());
			entry.m_128382_("Colours", tile.colours());

			ByteBuffer canopy = ByteBuffer.allocate(32768);
			for (short leaves : tile.canopy()) {
				canopy.putShort(leaves);
			}
			entry.m_128382_("Canopy", canopy.array());
			entry.m_128382_("CanopyColours", tile.canopyColours());

			saved.add(entry);
		});
		tag.m_128365_("Tiles", saved);
		return tag;
	}

	public static TerrainData load(CompoundTag tag) {
		TerrainData data = new TerrainData();
		// Only compound entries are read from the list.
		ListTag saved = tag.m_128437_("Tiles", 10);
		for (Tag entry : saved) {
			// Each tile stands alone, so one that will not read must not
			// take the rest of the dimension with it.
			try {
				CompoundTag compound = (CompoundTag) entry;
				byte[] heightBytes = compound.m_128463_("Heights");
				// A heights array of any other length is refused, which sends the whole entry to
				// the catch below.
				if (heightBytes.length != 32768) {
					throw new IllegalArgumentException("heights have " + heightBytes.length + " bytes");
				}
				short[] heights = new short[TerrainTile.SAMPLES];
				// The buffer is big-endian both when written and when read back, so the shorts
				// come back in the same order.
				ByteBuffer.wrap(heightBytes).asShortBuffer().get(heights);

				short[] canopy = new short[TerrainTile.SAMPLES];
				byte[] canopyColours = new byte[TerrainTile.SAMPLES];
				byte[] canopyBytes = compound.m_128463_("Canopy");
				byte[] canopyColourBytes = compound.m_128463_("CanopyColours");
				// Discarding the canopy of one saved tile costs a redraw, but
				// dropping the whole tile for it costs the terrain underneath.
				if (canopyBytes.length == 32768 && canopyColourBytes.length == TerrainTile.SAMPLES) {
					ByteBuffer.wrap(canopyBytes).asShortBuffer().get(canopy);
					canopyColours = canopyColourBytes;
				}
				TerrainTile tile = new TerrainTile(heights, compound.m_128463_("Colours"),
						canopy, canopyColours, compound.m_128454_("Known"), compound.m_128454_("Version"));
				// Two entries at the same X and Z leave only the later one.
				data.tiles.put(new TileGrid.Tile(compound.m_128451_("X"), compound.m_128451_("Z")), tile);
			} catch (RuntimeException e) {
				LogUtils.getLogger().error("Skipping a saved terrain tile that cannot be read: {}", entry, e);
			}
		}
		return data;
	}
}
