package dev.sytalio.common.trail;

import dev.sytalio.net.trail.TerrainTilesPacket;
import dev.sytalio.sign.Rating;
import dev.sytalio.trail.TerrainTile;
import dev.sytalio.trail.TileGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The terrain that is sampled around the trails: that a tile comes out holding
 * the surface of its columns; that what sticks up above the ground is kept
 * apart from it, with a crown lifted clear of the trunk; that a tile far from
 * anything loaded is left blank and never invented; that the work settles into
 * the tiles that have been seen the least; that a saved tile loads back and a
 * bad one does not take the rest with it; and what a reader is sent.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class TerrainGameTests {

	private TerrainGameTests() {
	}

	private static void check(GameTestHelper helper, boolean ok, String what) {
		if (!ok) {
			// Fails the test with the message but does not stop the method, so later checks and
			// the cleanup still run.
			helper.m_177284_(what);
		}
	}

	private static TileGrid.Tile tileAt(BlockPos pos) {
		return new TileGrid.Tile(TileGrid.tileOf(pos.m_123341_()), TileGrid.tileOf(pos.m_123343_()));
	}

	/** A clear column near the test's origin, on even coordinates, moved along x by the offset. */
	private static BlockPos spot(GameTestHelper helper, int xOffset) {
		BlockPos pos = helper.m_177449_(new BlockPos(2, 0, 2));
		// Clearing the low bit rounds down to an even coordinate, so 13 becomes 12 and -3 becomes
		// -4; the offsets 0, 2 and 4 keep the columns even and apart from each other.
		return high(helper, (pos.m_123341_() & ~1) + xOffset, pos.m_123343_() & ~1);
	}

	/**
	 * A position ten blocks above the highest block of the column, so that
	 * what is put there stands clear of the ground under it.
	 */
	private static BlockPos high(GameTestHelper helper, int x, int z) {
		return new BlockPos(x, helper.m_177100_().m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) + 10, z);
	}

	// --- the sample -----------------------------------------------------------

	@GameTest(m_177046_ = "empty")
	public static void aSampleHasTheSurfaceHeightColourAndSnowDepthOfItsColumn(GameTestHelper helper) {
		BlockPos stone = spot(helper, 0);
		BlockPos snowy = spot(helper, 2);
		helper.m_177100_().m_46597_(stone, Blocks.f_50069_.m_49966_());
		helper.m_177100_().m_46597_(snowy, Blocks.f_50069_.m_49966_());
		helper.m_177100_().m_46597_(snowy.m_7494_(), Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 3));

		TerrainTile tile = new TerrainTile();
		int chunks = TerrainSampler.sample(helper.m_177100_(), tileAt(stone), tile);

		int stoneAt = TileGrid.sampleIndex(stone.m_123341_(), stone.m_123343_());
		int snowAt = TileGrid.sampleIndex(snowy.m_123341_(), snowy.m_123343_());

		BlockPos[] cleanup = {stone, snowy, snowy.m_7494_()};
		try {
			check(helper, chunks > 0 && tile.knownChunks() == chunks, "chunks " + chunks + " known " + tile.knownChunks());
			// Heights are kept in eighths of a block, measured at the top of the block, so stone
			// at y 70 gives 71 * 8 = 568.
			check(helper, tile.height(stoneAt) == (stone.m_123342_() + 1) * 8,
				"stone height " + tile.height(stoneAt));
			check(helper, tile.colour(stoneAt) == MapColor.f_283947_.m_284523_(MapColor.Brightness.NORMAL),
				"stone colour " + tile.colour(stoneAt));

			// The snow sits on the ground and raises the surface at this point
			// without moving the ground out from under it.
			check(helper, tile.height(snowAt) == (snowy.m_123342_() + 1) * 8 + 3,
				"snow height " + tile.height(snowAt));
			check(helper, tile.colour(snowAt) == MapColor.f_283811_.m_284523_(MapColor.Brightness.NORMAL),
				"snow colour " + tile.colour(snowAt));
		} finally {
			for (BlockPos pos : cleanup) {
				helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
			}
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void aTreeIsATrunkWithACrownAboveIt(GameTestHelper helper) {
		BlockPos trunk = spot(helper, 4);
		// Two logs, then an air block at +2, then two leaves; that gives a gap of 1 and a
		// thickness of 2 for the crown.
		BlockPos[] placed = {trunk, trunk.m_7494_(), trunk.m_6630_(3), trunk.m_6630_(4)};
		helper.m_177100_().m_46597_(trunk, Blocks.f_49999_.m_49966_());
		helper.m_177100_().m_46597_(trunk.m_7494_(), Blocks.f_49999_.m_49966_());
		BlockState leaves = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
		helper.m_177100_().m_46597_(trunk.m_6630_(3), leaves);
		helper.m_177100_().m_46597_(trunk.m_6630_(4), leaves);

		TerrainTile tile = new TerrainTile();
		TerrainSampler.sample(helper.m_177100_(), tileAt(trunk), tile);

		int at = TileGrid.sampleIndex(trunk.m_123341_(), trunk.m_123343_());
		try {
			// The ground is the top of the trunk, not the crown above it.
			check(helper, tile.height(at) == (trunk.m_123342_() + 2) * 8,
				"ground is the top of the trunk " + tile.height(at));
			check(helper, tile.colour(at) == MapColor.f_283825_.m_284523_(MapColor.Brightness.NORMAL),
				"trunk colour " + tile.colour(at));

			// The crown sits a block clear of the trunk: it was not merged
			// down into it, and an air block separates the two.
			check(helper, tile.hasCanopy(at) && tile.canopyGap(at) == 1 && tile.canopyThickness(at) == 2,
				"crown gap " + tile.canopyGap(at) + " thick " + tile.canopyThickness(at));
			check(helper, tile.canopyColour(at) == MapColor.f_283915_.m_284523_(MapColor.Brightness.NORMAL),
				"leaf colour");
		} finally {
			for (BlockPos pos : placed) {
				helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
			}
			helper.m_177100_().m_46597_(trunk.m_6630_(2), Blocks.f_50016_.m_49966_());
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void aTileFarFromAnyLoadedChunkStaysBlankAndOneAlreadySampledKeepsItsLastSample(GameTestHelper helper) {
		TerrainData data = TerrainData.of(helper.m_177100_());
		// Tile coordinates this large lie far beyond any chunk the test could have loaded.
		TileGrid.Tile far = new TileGrid.Tile(900001, -900001);
		TileGrid.Tile never = new TileGrid.Tile(900002, -900001);
		TerrainTile kept = new TerrainTile();
		kept.set(10, 777, (byte) 5);
		kept.markKnown(2, 2);
		kept.version(5L);
		// TerrainData is the level's shared saved data, so every tile put in by a test is removed
		// again in finally.
		data.tiles().put(far, kept);
		try {
			// The limit is 4 here, so a result of 0 comes from nothing being loaded nearby rather
			// than from the limit.
			int done = TerrainService.refresh(helper.m_177100_(), List.of(far, never), 4);
			check(helper, done == 0, "something far away was sampled: " + done);

			TerrainTile after = data.tiles().get(far);
			check(helper, after.height(10) == 777 && after.knows(2, 2) && after.version() == 5L,
				"the old sample was lost");
			check(helper, !data.tiles().containsKey(never) || data.tiles().get(never).blank(),
				"a tile of nothing was kept");
		} finally {
			data.tiles().remove(far);
			data.tiles().remove(never);
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void samplingAgainSeesABlockChange(GameTestHelper helper) {
		BlockPos pos = spot(helper, 4);
		TileGrid.Tile place = tileAt(pos);
		TerrainData data = TerrainData.of(helper.m_177100_());
		// A copy is kept because refresh writes into the live tile, and this is put back
		// afterwards.
		TerrainTile before = data.tiles().containsKey(place) ? data.tiles().get(place).copy() : null;
		int at = TileGrid.sampleIndex(pos.m_123341_(), pos.m_123343_());
		try {
			helper.m_177100_().m_46597_(pos, Blocks.f_50069_.m_49966_());
			check(helper, TerrainService.refresh(helper.m_177100_(), List.of(place), 1) == 1,
				"nothing sampled");
			long first = data.tiles().get(place).version();
			check(helper, data.tiles().get(place).height(at) == (pos.m_123342_() + 1) * 8, "first height");

			helper.m_177100_().m_46597_(pos.m_7494_(), Blocks.f_50069_.m_49966_());
			check(helper, TerrainService.refresh(helper.m_177100_(), List.of(place), 1) == 1,
				"nothing sampled again");
			check(helper, data.tiles().get(place).height(at) == (pos.m_123342_() + 2) * 8,
				"the new block was not seen");
			// The version has to rise whenever the tile is sampled again, since readers decide
			// what to fetch by comparing versions.
			check(helper, data.tiles().get(place).version() > first, "the version did not move on");
		} finally {
			helper.m_177100_().m_46597_(pos.m_7494_(), Blocks.f_50016_.m_49966_());
			helper.m_177100_().m_46597_(pos, Blocks.f_50016_.m_49966_());
			if (before == null) {
				data.tiles().remove(place);
			} else {
				data.tiles().put(place, before);
			}
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void theLeastSeenTilesAreSampledFirstAndOnlyUpToTheLimit(GameTestHelper helper) {
		BlockPos pos = helper.m_177449_(new BlockPos(2, 5, 2));
		TileGrid.Tile here = tileAt(pos);
		TileGrid.Tile there = new TileGrid.Tile(here.x() + 1, here.z());
		TerrainData data = TerrainData.of(helper.m_177100_());
		TerrainTile keptHere = data.tiles().containsKey(here) ? data.tiles().get(here).copy() : null;
		TerrainTile keptThere = data.tiles().containsKey(there) ? data.tiles().get(there).copy() : null;
		try {
			// Here has been seen, there has not been looked at at all. There
			// is room for one tile in the pass, and it must go to the one that
			// has never been sampled.
			TerrainTile seen = new TerrainTile();
			// 8 by 8 chunks marks every chunk of the tile as known, so this tile counts as fully
			// seen.
			for (int z = 0; z < 8; z++) {
				for (int x = 0; x < 8; x++) {
					seen.markKnown(x, z);
				}
			}
			seen.version(1L);
			data.tiles().put(here, seen);
			data.tiles().remove(there);

			// Without a loaded chunk the unseen tile gives nothing, and the slot rightly passes on.
			boolean thereLoads = TerrainSampler.sample(helper.m_177100_(), there, new TerrainTile()) > 0;
			int done = TerrainService.refresh(helper.m_177100_(), List.of(here, there), 1);
			check(helper, done <= 1, "more than the limit was sampled: " + done);
			// The check passes only if the one slot did not go to re-sampling the complete tile.
			check(helper, !thereLoads || data.tiles().get(here).version() == 1L,
				"the complete tile went before the unseen one");
		} finally {
			restore(data, here, keptHere);
			restore(data, there, keptThere);
		}
		helper.m_177412_();
	}

	private static void restore(TerrainData data, TileGrid.Tile place, TerrainTile kept) {
		if (kept == null) {
			data.tiles().remove(place);
		} else {
			data.tiles().put(place, kept);
		}
	}

	// --- saving ---------------------------------------------------------------

	@GameTest(m_177046_ = "empty")
	public static void savedTerrainLoadsBackAndABadTileDoesNotLoseTheRest(GameTestHelper helper) {
		TerrainData data = new TerrainData();
		TerrainTile tile = new TerrainTile();
		for (int i = 0; i < 16384; i++) {
			tile.set(i, i * 3 - 512, (byte) (i % 200));
		}
		tile.markKnown(3, 4);
		tile.markKnown(7, 0);
		tile.version(4242L);
		data.tiles().put(new TileGrid.Tile(-2, 5), tile);
		// This tile is blank, so the save should write only the other one.
		data.tiles().put(new TileGrid.Tile(1, 1), new TerrainTile());

		CompoundTag saved = data.m_7176_(new CompoundTag());
		ListTag entries = saved.m_128437_("Tiles", 10);
		check(helper, entries.size() == 1, "a blank tile was saved: " + entries.size());

		// One bad tile must cost only itself.
		CompoundTag bad = new CompoundTag();
		bad.m_128405_("X", 9);
		// Five bytes instead of 32768 makes the load refuse this entry.
		bad.m_128382_("Heights", new byte[5]);
		// The bad entry goes first so the good tile is read only after a failure has already
		// happened.
		entries.add(0, bad);
		saved.m_128365_("Tiles", entries);

		TerrainData copy = TerrainData.load(saved);
		check(helper, copy.tiles().size() == 1, "tiles " + copy.tiles().size());
		TerrainTile back = copy.tiles().get(new TileGrid.Tile(-2, 5));
		check(helper, back != null
				&& Arrays.equals(back.heights(), tile.heights())
				&& Arrays.equals(back.colours(), tile.colours())
				&& back.known() == tile.known()
				&& back.version() == 4242L, "the tile came back different");
		helper.m_177412_();
	}

	// --- what the reader asks for ---------------------------------------------

	@GameTest(m_177046_ = "empty")
	public static void theMapCoversTrailsAndLiftsWithinReachAndTheReaderButNotFarOnes(GameTestHelper helper) {
		TrailData trails = TrailData.of(helper.m_177100_());
		BlockPos reader = helper.m_177449_(new BlockPos(1, 2, 1));
		Trail near = new Trail(UUID.randomUUID(), "Near", Rating.GREEN, UUID.randomUUID(),
			List.of(reader.m_7918_(300, 0, 0), reader.m_7918_(340, -20, 10)));
		Trail far = new Trail(UUID.randomUUID(), "Far", Rating.RED, UUID.randomUUID(),
			List.of(reader.m_7918_(6000, 0, 0), reader.m_7918_(6040, -20, 10)));
		trails.add(near);
		trails.add(far);
		try {
			List<TileGrid.Tile> wanted = TerrainService.wanted(helper.m_177100_(), reader);
			// The trail is on the map even though nobody has been near it, and
			// the reader's own ground is there too.
			check(helper, wanted.contains(tileAt(reader)), "the reader's own tile is missing");
			check(helper, wanted.contains(tileAt(reader.m_7918_(340, 0, 10))), "the near trail's end is missing");
			// Taken as a tile's start in blocks; the near trail ends about 340 blocks east of the
			// reader and the far one begins 6000 east, so the 3000 line falls between them.
			check(helper, wanted.stream().noneMatch(t -> t.x() * 128 > reader.m_123341_() + 3000),
				"a trail beyond the radius was included");
		} finally {
			trails.remove(near.id());
			trails.remove(far.id());
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void aReplyHoldsOnlyWhatTheReaderLacksInPacketsOfAFewTiles(GameTestHelper helper) {
		TerrainData data = TerrainData.of(helper.m_177100_());
		List<TileGrid.Tile> wanted = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			// Only the first of these tiles is given data, at version 7.
			wanted.add(new TileGrid.Tile(800000 + i, 800000));
		}
		TerrainTile held = new TerrainTile();
		held.markKnown(0, 0);
		held.version(7L);
		data.tiles().put(wanted.get(0), held);
		try {
			// A reader with nothing needs everything, in packets of a few tiles.
			List<TerrainTilesPacket> all = TerrainService.reply(helper.m_177100_(), wanted, Map.of());
			// Seven tiles in packets of three come to 3, 3 and 1.
			check(helper, all.size() == 3 && all.get(0).tiles().size() == 3
				&& all.get(2).tiles().size() == 1, "packets " + all.size());

			// A reader holding an up-to-date copy of a tile is not sent it again.
			List<TerrainTilesPacket> rest = TerrainService.reply(helper.m_177100_(), wanted,
				Map.of(wanted.get(0), 7L));
			int sent = rest.stream().mapToInt(p -> p.tiles().size()).sum();
			check(helper, sent == 6, "a tile the reader held was sent again: " + sent);

			Map<TileGrid.Tile, Long> everything = new HashMap<>();
			// The reader reports version 0 for the tiles the server has no data for, and 7 for the
			// one it holds, which matches the server's copy, so nothing is left to send.
			wanted.forEach(t -> everything.put(t, t.equals(wanted.get(0)) ? 7L : 0L));
			check(helper, TerrainService.reply(helper.m_177100_(), wanted, everything).isEmpty(),
				"a reader with everything was sent something");

			// One that is out of date gets that tile and only that one.
			Map<TileGrid.Tile, Long> old = new HashMap<>(everything);
			// Version 3 is behind the server's 7, so that tile alone has to be sent.
			old.put(wanted.get(0), 3L);
			int again = TerrainService.reply(helper.m_177100_(), wanted, old).stream()
				.mapToInt(p -> p.tiles().size()).sum();
			check(helper, again == 1, "an out-of-date tile was not sent: " + again);
		} finally {
			wanted.forEach(data.tiles()::remove);
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty")
	public static void aReaderWithNothingIsSentNoMoreThanTheLimitPerRequest(GameTestHelper helper) {
		List<TileGrid.Tile> wanted = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			wanted.add(new TileGrid.Tile(700000 + i, 700000));
		}
		int sent = TerrainService.reply(helper.m_177100_(), wanted, Map.of()).stream()
			.mapToInt(p -> p.tiles().size()).sum();
		// At most a request's worth of tiles is sent.
		check(helper, sent == 24, "sent " + sent);
		helper.m_177412_();
	}
}
