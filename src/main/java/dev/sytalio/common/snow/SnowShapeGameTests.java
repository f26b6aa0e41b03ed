package dev.sytalio.common.snow;

import dev.sytalio.snow.SnowMesh;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SnowShapeGameTests
{
	/**
	 * HIGHEST covers the tallest layout: ground up to y 3, then up to 32 eighths of snow on y 4 to
	 * 7, with a roof at y 8.
	 */
	private static final int SKY = 360, WIDE = 11, HIGHEST = 9;

	private static BlockPos abs(GameTestHelper helper, int x, int y, int z)
	{
		return helper.m_177449_(new BlockPos(x, SKY + y, z));
	}

	private static final int QUIETLY = 18;

	private static void clear(GameTestHelper helper)
	{
		for (int y = HIGHEST; y >= 0; y--)
			for (int x = 0; x < WIDE; x++)
				for (int z = 0; z < WIDE; z++)
					helper.m_177100_().m_7731_(abs(helper, x, y, z), Blocks.f_50016_.m_49966_(), QUIETLY);
	}

	/** Uneven stone ground under sloped snow of random depth, now and then capped with stone. */
	private static void roughSnow(GameTestHelper helper, Random random)
	{
		ServerLevel level = helper.m_177100_();
		for (int x = 0; x < WIDE; x++)
		for (int z = 0; z < WIDE; z++)
		{
			// One column in four has ground at height 0 to 3, and the rest at 1.
			int ground = random.nextInt(4) == 0 ? random.nextInt(4) : 1;
			for (int y = 0; y <= ground; y++) level.m_7731_(abs(helper, x, y, z), Blocks.f_50069_.m_49966_(), QUIETLY);

			if (random.nextInt(8) != 0)
			{
				// One stack in five is 9 to 32 eighths, deeper than a block. The rest are 1 to 8.
				int eighths = random.nextInt(5) == 0 ? 9 + random.nextInt(24) : 1 + random.nextInt(8);
				// Stacked a block at a time, full blocks under a partial top.
				int y = ground + 1;
				while (eighths > 0)
				{
					level.m_7731_(abs(helper, x, y, z), SlopeSnowBlock.of(Math.min(8, eighths), 0, false), QUIETLY);
					// For example, 20 eighths are laid as 8, 8 and 4 on three blocks.
					eighths -= 8;
					y++;
				}
				// Sometimes a stone roof straight over the snow.
				if (random.nextInt(8) == 0) level.m_7731_(abs(helper, x, y, z), Blocks.f_50069_.m_49966_(), QUIETLY);
			}
		}
	}

	/** The shape snow should collide with: its surface steps as quarter-block columns. */
	private static VoxelShape expected(ServerLevel level, BlockPos pos)
	{
		// The union of a 4 by 4 grid of quarter-block columns. Column x 1, z 2 covers 0.25 to 0.5
		// by 0.5 to 0.75. A column with zero height adds nothing.
		var cell = SnowWorld.cell(level, pos);
		double[][] heights = SnowMesh.steps(SnowWorld.shapeAt(level, pos), pos.m_123342_(), cell.top());
		var shape = Shapes.m_83040_();
		for (int x = 0; x < 4; x++)
		for (int z = 0; z < 4; z++)
			if (heights[x][z] > 0)
				shape = Shapes.m_83110_(shape,
					Shapes.m_83048_(x / 4.0, 0, z / 4.0,
						(x + 1) / 4.0, heights[x][z], (z + 1) / 4.0));
		return shape;
	}

	/** Snow's collision shape matches the steps of its surface, over rounds of random drifts. */
	@GameTest(m_177046_ = "lift")
	public static void snowCollidesAsItsSurfaceLies(GameTestHelper helper)
	{
		ServerLevel level = helper.m_177100_();
		// The fixed seed gives the same 12 layouts on every run.
		Random random = new Random(11L);
		int checked = 0;
		for (int round = 0; round < 12; round++)
		{
			clear(helper);
			roughSnow(helper, random);
			// The outer ring is skipped, so every checked cell has all its neighbours inside the
			// built area.
			for (int x = 1; x < WIDE - 1; x++)
			for (int z = 1; z < WIDE - 1; z++)
			for (int y = 1; y <= HIGHEST - 2; y++)
			{
				BlockPos pos = abs(helper, x, y, z);
				BlockState state = level.m_8055_(pos);
				if (!SnowWorld.isSnow(state)) continue;

				VoxelShape actual = state.m_60812_(level, pos);
				VoxelShape wanted = expected(level, pos);
				if (Shapes.m_83157_(actual, wanted, BooleanOp.f_82687_))
				{
					// The area is cleared before the failure is reported.
					clear(helper);
					helper.m_177284_("round " + round + " at " + x + " " + y + " " + z + ": "
						+ actual.m_83299_() + ", wanted " + wanted.m_83299_());
				}
				checked++;
			}
		}
		clear(helper);
		// Out of 12 rounds of 81 inner columns, at least 500 snow cells must be checked for the
		// pass to mean anything.
		if (checked < 500) helper.m_177284_("only checked " + checked);
		helper.m_177412_();
	}

	/** Reading through stand-in chunks still finds the real chunk's blocks. */
	@GameTest(m_177046_ = "empty")
	public static void aStandInChunkIsNotTakenForTheRealOne(GameTestHelper helper)
	{
		ServerLevel level = helper.m_177100_();
		// Built up in the air, so nothing of the real layout can be the answer.
		BlockPos here = helper.m_177449_(new BlockPos(0, 250, 0));
		BlockState was = level.m_8055_(here);
		level.m_7731_(here, Blocks.f_50069_.m_49966_(), QUIETLY);

		var real = new ChunkPos(here);
		// An empty chunk standing in for every chunk but the real one.
		var standIn = new EmptyLevelChunk(level, real, level.m_204166_(here));
		var columns = new SnowWorld.Nearby(level, (x, z) ->
			x == real.f_45578_ && z == real.f_45579_ ? level.m_6325_(x, z) : standIn);

		columns.m_8055_(here.m_122030_(32)); // Reads a stand-in chunk first.
		BlockState found = columns.m_8055_(here);

		// The block is put back before the check, so a failure leaves the level as it was.
		level.m_7731_(here, was, QUIETLY);
		if (!found.m_60713_(Blocks.f_50069_)) helper.m_177284_("read " + found);
		helper.m_177412_();
	}
}
