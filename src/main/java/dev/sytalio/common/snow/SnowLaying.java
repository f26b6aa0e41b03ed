package dev.sytalio.common.snow;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Lay and clear snow in a square.
 *
 * <p>The depth of the snow is counted from the ground and not from anything already lying there.
 * Entities in the square are lifted once the snow is laid.
 */
public final class SnowLaying
{
	private static final int QUIETLY = 18;

	/** What kind of snow to lay: natural slopes, packed slopes, powder, or vanilla snow layers. */
	public enum Kind { NATURAL, PACKED, POWDER, VANILLA }

	private SnowLaying() {}

	/** Lay this many eighths of snow on each column of the square, returning how many columns were laid. */
	public static int lay(ServerLevel level, BlockPos centre, int radius, int eighths, Kind kind)
	{
		// The entities in and around the square, lifted out once it is laid.
		List<LivingEntity> clear = SnowEdit.thoseClear(level, new AABB(
			centre.m_123341_() - radius - 1, level.m_141937_(), centre.m_123343_() - radius - 1,
			centre.m_123341_() + radius + 2, level.m_151558_(), centre.m_123343_() + radius + 2));

		int laid = 0;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = centre.m_123341_() - radius; x <= centre.m_123341_() + radius; x++)
		for (int z = centre.m_123343_() - radius; z <= centre.m_123343_() + radius; z++)
		{
			// x >> 4 floors for negatives as well, so x = -1 gives chunk -1, not 0.
			if (!level.m_7232_(x >> 4, z >> 4)) continue;
			int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
			// Down through air, snow and loose plants to the ground.
			int base = surface;
			while (base > level.m_141937_() && passable(level.m_8055_(pos.m_122178_(x, base - 1, z)))) base--;
			// A column that is passable all the way to the world's bottom gets nothing and is not
			// counted.
			if (base <= level.m_141937_()) continue;
			// Only where a snow layer could stand.
			if (!Blocks.f_50125_.m_49966_().m_60710_(level, pos.m_122178_(x, base, z))) continue;

			// Up to the old surface at least, so anything above the new depth is cleared.
			int end = Math.min(level.m_151558_(), Math.max(surface, base + (eighths + 7) / 8));
			// Counted down up the column, so it never ends up taller than it was asked to be.
			int left = eighths;
			// The column reaches base plus eighths rounded up to blocks, or the old surface if
			// that is higher. For 12 eighths it is two blocks, holding 8 then 4. Any cells above
			// that get the non-snow state, which clears them.
			for (int y = base; y < end; y++)
			{
				int layers = Math.min(8, left);
				left -= layers;
				var state = layers > 0 ? snow(kind, layers) : Blocks.f_50016_.m_49966_();
				BlockPos at = pos.m_122178_(x, y, z);
				SnowConversion.leaving(() -> level.m_7731_(at, state, QUIETLY));
			}
			// The ground under the column is settled only after the whole column is rewritten.
			SnowEdit.settleGround(level, pos.m_122178_(x, base - 1, z));
			laid++;
		}

		// Entities are lifted only after every column is laid, so they end up on the final
		// surface.
		clear.forEach(entity -> SnowEdit.lift(level, entity));
		// This counts columns, not eighths. With eighths of 0, a column is cleared down to its
		// base and still counted.
		return laid;
	}

	/** Take the snow on the square away. Returns how many columns had any. */
	public static int clear(ServerLevel level, BlockPos centre, int radius)
	{
		int cleared = 0;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = centre.m_123341_() - radius; x <= centre.m_123341_() + radius; x++)
		for (int z = centre.m_123343_() - radius; z <= centre.m_123343_() + radius; z++)
		{
			if (!level.m_7232_(x >> 4, z >> 4)) continue;
			boolean any = false;
			// Goes down from the top until the first block that is not passable. Plants passed on
			// the way are kept, unlike in lay, which overwrites them.
			int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
			for (; y >= level.m_141937_(); y--)
			{
				BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
				if (!passable(state)) break;
				if (SnowWorld.isSnow(state) || state.m_60713_(Blocks.f_50125_))
				{
					level.m_7731_(pos, Blocks.f_50016_.m_49966_(), QUIETLY);
					any = true;
				}
			}
			if (any)
			{
				// y is left on the first block that is not passable, which is the ground the
				// column settles onto.
				SnowEdit.settleGround(level, pos.m_122178_(x, y, z));
				cleared++;
			}
		}
		return cleared;
	}

	/** Air, snow and loose plants, which laying and clearing pass through to the ground. */
	private static boolean passable(BlockState state)
	{
		return state.m_60795_() || SnowWorld.isSnow(state) || state.m_60713_(Blocks.f_50125_) || SnowStacks.loosePlant(state);
	}

	private static BlockState snow(Kind kind, int layers)
	{
		return switch (kind)
		{
			case NATURAL -> SlopeSnowBlock.of(layers, 0, false);
			case PACKED -> SlopeSnowBlock.of(layers, 0, true);
			// Every layer of it powder.
			case POWDER -> SlopeSnowBlock.of(layers, layers, false);
			case VANILLA -> Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, layers);
		};
	}
}
