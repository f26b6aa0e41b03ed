package dev.sytalio.common.snow;

import dev.sytalio.snow.Side;
import dev.sytalio.snow.SnowReading;
import dev.sytalio.snow.SnowShape;
import dev.sytalio.snow.SnowSurface;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.material.FluidState;

/**
 * The world seen as landscape rather than as blocks: snow columns around a position
 * read into surface shapes.
 */
public final class SnowWorld {
	private SnowWorld() {}

	/** Everything the slope renderer needs about one snow block. */
	public record Cell(SnowShape shape,
			boolean top,                   // this block is the top of its column
			Map<Side, double[]> neighbours, // the neighbouring surface's edge, where there is one
			Set<Side> hidden,              // a solid block stands beside it there
			Set<Side> hiddenAbove          // a solid block stands beside it there, one up
	) {}

	/** The minimum a caster needs: the shape, and whether the top is the one underfoot. */
	public record Surface(SnowShape shape, boolean top) {}

	/** A level view that answers block reads from the chunk last fetched, fetching again
	 *  only when the chunk changes; fluids and block entities come from the level. */
	static final class Nearby implements BlockGetter {
		interface Chunks {
			ChunkAccess at(int x, int z);
		}

		private final Level level;
		private final Chunks chunks;
		private ChunkAccess chunk;
		private int chunkX, chunkZ;

		Nearby(Level level, Chunks chunks) {
			this.level = level;
			this.chunks = chunks;
		}

		@Override
		public BlockState m_8055_(BlockPos pos) {
			// x and z are chunk coordinates from here on.
			int x = SectionPos.m_123171_(pos.m_123341_());
			int z = SectionPos.m_123171_(pos.m_123343_());
			// Reads within one chunk fetch it once; crossing into another chunk fetches again.
			// surface() makes a new instance per call, so the cached chunk lasts one reading only.
			if (chunk == null || chunkX != x || chunkZ != z) {
				chunk = chunks.at(x, z);
				chunkX = x;
				chunkZ = z;
			}
			return chunk.m_8055_(pos);
		}

		@Override
		public FluidState m_6425_(BlockPos pos) {
			return level.m_6425_(pos);
		}

		@Nullable
		@Override
		public BlockEntity m_7702_(BlockPos pos) {
			return level.m_7702_(pos);
		}

		@Override
		public int m_141928_() {
			return level.m_141928_();
		}

		@Override
		public int m_141937_() {
			return level.m_141937_();
		}
	}

	/** The surface shape at a snow block and whether it is the column's top, read through
	 *  cached chunks when given a level. */
	public static Surface surface(BlockGetter level, BlockPos pos) {
		// Only a Level gets the chunk cache; any other getter is read directly.
		BlockGetter reading = level instanceof Level world
				? new Nearby(world, world::m_6325_) : level;
		SnowReading.Found centre = column(reading, pos, pos.m_123342_());
		return new Surface(SnowSurface.shape(around(reading, pos, centre).columns()),
				pos.m_123342_() == centre.topY());
	}

	public static Cell cell(BlockGetter level, BlockPos pos) {
		SnowReading.Found centre = column(level, pos, pos.m_123342_());
		SnowReading.Around around = around(level, pos, centre);
		Map<Side, double[]> neighbours = new EnumMap<>(Side.class);
		Set<Side> hidden = EnumSet.noneOf(Side.class);
		Set<Side> hiddenAbove = EnumSet.noneOf(Side.class);
		BlockPos.MutableBlockPos beside = new BlockPos.MutableBlockPos();
		for (Side side : Side.values()) {
			// A cut reading keeps no neighbour edges.
			double[] edge = around.cut() ? null
					: SnowSurface.neighbourEdge(around.columns(), side, true);
			if (edge != null) {
				neighbours.put(side, edge);
			}
			beside.m_122154_(pos, side.dx(), 0, side.dz());
			// hidden must be tested before beside is moved up by the next line.
			if (solid(level, beside)) {
				hidden.add(side);
			}
			if (solid(level, beside.m_122173_(Direction.UP))) {
				hiddenAbove.add(side);
			}
		}
		// Unlike surface() and shapeAt(), cell reads its shape with the second argument true.
		return new Cell(steepShape(around), pos.m_123342_() == centre.topY(),
				neighbours, hidden, hiddenAbove);
	}

	private static boolean solid(BlockGetter level, BlockPos pos) {
		return level.m_8055_(pos).m_60804_(level, pos);
	}

	/** Whether the state is the slope snow block. */
	public static boolean isSnow(BlockState state) {
		return state.m_60734_() instanceof SlopeSnowBlock;
	}

	/** The surface at a position anywhere inside the snow's footprint. */
	public static double surfaceAt(BlockGetter level, BlockPos pos, double x, double z) {
		// The position's offset inside the block is clamped to 0..1, so points outside read the
		// nearest edge: pos.x + 1.3 reads at 1.
		return shapeAt(level, pos).heightAt(Mth.m_14008_(x - pos.m_123341_(), 0, 1),
				Mth.m_14008_(z - pos.m_123343_(), 0, 1));
	}

	/** The shape of the snow surface at a position. */
	public static SnowShape shapeAt(BlockGetter level, BlockPos pos) {
		SnowReading.Found centre = column(level, pos, pos.m_123342_());
		return SnowSurface.shape(around(level, pos, centre).columns());
	}

	private static SnowShape steepShape(SnowReading.Around around) {
		return SnowSurface.shape(around.columns(), true);
	}

	private static SnowReading.Around around(BlockGetter level, BlockPos pos, SnowReading.Found centre) {
		return SnowReading.around(blocks(level), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), centre);
	}

	private static SnowReading.Found column(BlockGetter level, BlockPos pos, int middle) {
		return SnowReading.column(blocks(level), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), middle);
	}

	/** Reads a block as its snow layers, 0 for air and -1 for anything else. */
	private static SnowReading.Blocks blocks(BlockGetter level) {
		// One mutable position is reused for every read the returned reader makes.
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		return (x, y, z) -> {
			BlockState state = level.m_8055_(at.m_122178_(x, y, z));
			// Only slope snow counts. Vanilla layers and full snow blocks read as -1, the same as
			// any solid block.
			return isSnow(state) ? state.m_61143_(SlopeSnowBlock.LAYERS) : state.m_60795_() ? 0 : -1;
		};
	}
}
