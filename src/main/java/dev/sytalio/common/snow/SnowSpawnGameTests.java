package dev.sytalio.common.snow;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Spawning on slope snow: thin snow or a full block over solid ground is open to
 * spawning, the depths in between and snow over leaves or glass are not.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)         // the ids are as we want them, not under a class's name
public final class SnowSpawnGameTests {
	private static final int SKY = 350;        // height offset of the test field
	private static final int WIDE = 11;        // side length of the test field
	private static final int QUIETLY = 2 | 16; // without the neighbour shape updates each set
	// would start: the thing under test is the read, not updates

	private static void check(GameTestHelper helper, boolean ok, String message) {
		// The field is cleared before the message is passed on, so a failing check leaves none of
		// its blocks behind.
		if (!ok) {
			clear(helper);
			helper.m_177284_(message);
		}
	}

	/**
	 * Field coordinates with y lifted by SKY: (5, 3, 5) becomes (5, 353, 5) before the helper is
	 * given it.
	 */
	private static BlockPos abs(GameTestHelper helper, int x, int y, int z) {
		return helper.m_177449_(new BlockPos(x, SKY + y, z));
	}

	private static void clear(GameTestHelper helper) {
		// Six layers are cleared: the three that field sets at 0 to 2, the spawn position at 3 and
		// two more above it.
		for (int y = 5; y >= 0; y--) {
			for (int x = 0; x < WIDE; x++) {
				for (int z = 0; z < WIDE; z++) {
					helper.m_177100_().m_7731_(abs(helper, x, y, z), Blocks.f_50016_.m_49966_(), QUIETLY);
				}
			}
		}
	}

	/** One floor, the asked-for block over it, snow on top. */
	private static void field(GameTestHelper helper, BlockState ground, int eighths) {
		// Cleared first so nothing from the previous field, such as deeper snow, stays when a loop
		// rebuilds it.
		clear(helper);
		for (int x = 0; x < WIDE; x++) {
			for (int z = 0; z < WIDE; z++) {
				helper.m_177100_().m_7731_(abs(helper, x, 0, z), Blocks.f_50069_.m_49966_(), QUIETLY);
				helper.m_177100_().m_7731_(abs(helper, x, 1, z), ground, QUIETLY);
				helper.m_177100_().m_7731_(abs(helper, x, 2, z), SlopeSnowBlock.of(eighths, 0, false), QUIETLY);
			}
		}
	}

	/** Whether a mob of this kind could spawn on the middle of the field. */
	private static boolean room(GameTestHelper helper, EntityType<?> kind) {
		ServerLevel level = helper.m_177100_();
		// The middle of an 11-wide field, one above the snow, with five columns of equal snow on
		// every side.
		BlockPos at = abs(helper, 5, 3, 5);
		// Both checks must pass: the ground placement rule at the block, and the second check made
		// at the block's centre in x and z.
		return NaturalSpawner.m_47051_(SpawnPlacements.Type.ON_GROUND, level, at, kind)
				&& level.m_45772_(kind.m_20585_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5));
	}

	@GameTest(m_177046_ = "lift")
	public static void creaturesAppearOnThinSnowAsBefore(GameTestHelper helper) {
		field(helper, Blocks.f_50440_.m_49966_(), 1);
		ServerLevel level = helper.m_177100_();
		BlockPos at = abs(helper, 5, 3, 5);
		check(helper, room(helper, EntityType.f_20501_), "no room for a monster");
		check(helper, room(helper, EntityType.f_20517_), "no room for a rabbit");
		check(helper, Animal.m_218104_(EntityType.f_20557_, level, MobSpawnType.NATURAL, at, level.m_213780_()),
				"animals refuse thin snow");
		check(helper, Rabbit.m_218255_(EntityType.f_20517_, level, MobSpawnType.NATURAL, at, level.m_213780_()),
				"rabbits refuse thin snow");
		// The snow must carry the block tags these animals spawn on.
		BlockState snow = level.m_8055_(at.m_7495_());
		check(helper, snow.m_204336_(BlockTags.f_184230_), "goats refuse it");
		check(helper, snow.m_204336_(BlockTags.f_184235_), "foxes refuse it");
		check(helper, snow.m_204336_(BlockTags.f_184236_), "wolves refuse it");
		// Cleared on success as well as on failure.
		clear(helper);
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "lift")
	public static void snowDecidesSpawningAsOrdinarySnowDid(GameTestHelper helper) {
		// A full block of snow lets monsters spawn; depths from two to seven eighths do not.
		field(helper, Blocks.f_50440_.m_49966_(), 8);
		check(helper, room(helper, EntityType.f_20501_), "no room on a full block of snow");
		// Depths 1 and 8 are covered elsewhere; this loop covers every depth between them.
		for (int eighths = 2; eighths < 8; eighths++) {
			field(helper, Blocks.f_50440_.m_49966_(), eighths);
			check(helper, !room(helper, EntityType.f_20501_),
					"appeared on " + eighths + " eighths");
		}
		// Thin snow over leaves or glass refuses spawning as well.
		field(helper, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true), 1);
		check(helper, !room(helper, EntityType.f_20501_), "appeared over leaves");
		field(helper, Blocks.f_50058_.m_49966_(), 1);
		check(helper, !room(helper, EntityType.f_20501_), "appeared over glass");
		clear(helper);
		helper.m_177412_();
	}
}
