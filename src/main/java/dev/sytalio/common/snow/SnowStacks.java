package dev.sytalio.common.snow;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The vertical structure of snow: a column of snow blocks, eight eighths each, and the
 * rules for where a stack starts, where it ends, what holds it up and how much it may hold.
 */
public final class SnowStacks {
	/** A full block of snow. */
	public static final int DEEPEST = 8;
	/** How far above or below a given height a column is searched for. */
	private static final int REACH = 3;
	/** The most open blocks above a stack that count towards its room. */
	private static final int HEADROOM = 3;

	private SnowStacks() {}

	/** A whole column of snow: its lowest block and the eighths it measures up to. */
	public record Stack(BlockPos bottom, int eighths) {
		/** How many blocks it occupies: any part of a block counts as one. */
		public int blocks() {
			// Rounds up: 0 eighths is 0 blocks, 8 is 1, 9 is 2.
			return (eighths + DEEPEST - 1) / DEEPEST;
		}

		public BlockPos top() {
			// For a bare stack, with 0 eighths, blocks() is 0, so top() is the block below bottom.
			return bottom.m_6630_(blocks() - 1);
		}
	}

	/** Snow's measure in eighths: slope snow and snow layers by their layers, snow blocks
	 *  and powder snow as a full block, anything else none. */
	public static int eighths(BlockState state) {
		if (SnowWorld.isSnow(state)) {
			return state.m_61143_(SlopeSnowBlock.LAYERS);
		}
		if (state.m_60713_(Blocks.f_50125_)) {
			return state.m_61143_(SnowLayerBlock.f_56581_);
		}
		// The two full-block kinds count as 8 eighths, like a topped-out layer.
		return state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_152499_) ? DEEPEST : 0;
	}

	public static boolean isSnow(BlockState state) {
		return eighths(state) > 0;
	}

	/** The whole column around a snow block, found from any height in it. */
	public static Stack at(BlockGetter level, BlockPos snow) {
		// Climbs only through full blocks, so a partial block always ends the column, and its
		// measure becomes eighths.
		BlockPos.MutableBlockPos at = snow.m_122032_();
		int eighths = eighths(level.m_8055_(at));
		// Topped out: the column may still run on upwards.
		while (eighths == DEEPEST && isSnow(level.m_8055_(at.m_7494_()))) {
			eighths = eighths(level.m_8055_(at.m_122173_(Direction.UP)));
		}
		int top = at.m_123342_();
		int bottom = top;
		// Goes down only through full blocks and never past 8 blocks in all. Three full blocks
		// under a 3-eighths top give (3 * 8) + 3 = 27.
		while (top - bottom + 1 < DEEPEST && eighths(level.m_8055_(at.m_142448_(bottom - 1))) == DEEPEST) {
			bottom--;
		}
		return new Stack(new BlockPos(snow.m_123341_(), bottom, snow.m_123343_()),
				(top - bottom) * DEEPEST + eighths);
	}

	/** The snow column at height y or up to REACH blocks above or below it, nearest first;
	 *  null when the chunk is not loaded or no snow is found. */
	@Nullable
	public static Stack near(Level level, int x, int z, int y) {
		// Checked before any block is read, so an unloaded chunk yields null rather than a read.
		if (!level.m_7232_(x >> 4, z >> 4)) {
			return null;
		}
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		// Order y, y+1, y-1, y+2, y-2 and so on, at most 7 reads; at equal distance, snow above
		// wins.
		for (int away = 0; away <= REACH; away++) {
			if (isSnow(level.m_8055_(at.m_122178_(x, y + away, z)))) {
				return at(level, at);
			}
			if (away > 0 && isSnow(level.m_8055_(at.m_122178_(x, y - away, z)))) {
				return at(level, at);
			}
		}
		return null;
	}

	/** Somewhere for a first block to take: a near column, or open ground. */
	@Nullable
	public static Stack spot(Level level, int x, int z, int y) {
		Stack snow = near(level, x, z, y);
		// snow is null here when the chunk is not loaded, so that case also returns null.
		if (snow != null || !level.m_7232_(x >> 4, z >> 4)) {
			return snow;
		}
		for (int away = 0; away <= REACH; away++) {
			for (int at : away == 0 ? new int[] { y } : new int[] { y + away, y - away }) {
				BlockPos pos = new BlockPos(x, at, z);
				BlockState state = level.m_8055_(pos);
				Stack bare = new Stack(pos, 0);
				// Air or a loose plant, inside the build height, on ground that holds snow.
				if ((state.m_60795_() || loosePlant(state)) && !level.m_151570_(pos) && supported(level, bare)) {
					return bare;
				}
			}
		}
		return null;
	}

	/** The snow a click on a block refers to: the block itself if it is snow, else the snow
	 *  on top of it, or null when there is none. */
	@Nullable
	public static BlockPos target(BlockGetter level, BlockPos clicked) {
		if (isSnow(level.m_8055_(clicked))) {
			return clicked;
		}
		return isSnow(level.m_8055_(clicked.m_7494_())) ? clicked.m_7494_() : null;
	}

	/** Whether the block over the stack's top is not open cover. */
	public static boolean covered(BlockGetter level, Stack stack) {
		// For a bare stack top() is the block below bottom, so this looks at the bottom spot
		// itself.
		return !PlantCover.open(level.m_8055_(stack.top().m_7494_()));
	}

	/**
	 * The column is standing on a floor: a full block of snow other than powder snow
	 * under it, or ground it rests on.
	 */
	public static boolean supported(LevelReader level, Stack stack) {
		BlockState below = level.m_8055_(stack.bottom().m_7495_());
		// && binds tighter than ||: a full block other than powder snow counts on its own, or else
		// restsOn decides.
		return eighths(below) == DEEPEST && !below.m_60713_(Blocks.f_152499_)
				|| restsOn(level, stack.bottom());
	}

	/** Ground for snow: a block that bears it, or one of the listed blocks below. */
	public static boolean restsOn(LevelReader level, BlockPos at) {
		BlockState below = level.m_8055_(at.m_7495_());
		return bears(level, at) || below.m_60713_(Blocks.f_50126_) || below.m_60713_(Blocks.f_50354_)
				|| below.m_60713_(Blocks.f_50568_);
	}

	/** Whether the block below holds snow here: the one block accepted outright, or
	 *  wherever a vanilla snow layer could survive. */
	public static boolean bears(LevelReader level, BlockPos at) {
		return level.m_8055_(at.m_7495_()).m_60713_(Blocks.f_152481_)
				|| Blocks.f_50125_.m_49966_().m_60710_(level, at);
	}

	/** Whether a living entity other than a spectator is inside a powder snow block of
	 *  the stack. */
	public static boolean occupied(Level level, Stack stack) {
		// Only powder snow blocks are checked; entities in other snow do not occupy the stack.
		for (int i = 0; i < stack.blocks(); i++) {
			BlockPos pos = stack.bottom().m_6630_(i);
			if (level.m_8055_(pos).m_60713_(Blocks.f_152499_)
					&& !level.m_6443_(LivingEntity.class, new AABB(pos),
							entity -> !entity.m_5833_()).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * How much the column may hold right now, in eighths: its blocks plus up to HEADROOM
	 * open blocks above (a bare spot may also grow into a loose plant), lowered to the feet
	 * of any living entity standing in the column, but never below what it already holds.
	 */
	public static int room(ServerLevel level, Stack stack) {
		int blocks = stack.blocks();
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		int free = 0;
		// Counts open blocks from just above the stack, stopping at the build limit or at cover
		// that is not open. Only a bare stack may count loose plants. One block under two open
		// blocks and then a solid one gives (1 + 2) * 8 = 24.
		while (free < HEADROOM) {
			at.m_122154_(stack.bottom(), 0, blocks + free, 0);
			BlockState state = level.m_8055_(at);
			if (level.m_151570_(at) || !PlantCover.open(state) && !(blocks == 0 && loosePlant(state))) {
				break;
			}
			free++;
		}
		int cap = (blocks + free) * DEEPEST;
		// Living entities in the column cap the depth at their feet.
		BlockPos bottom = stack.bottom();
		AABB square = new AABB(bottom.m_123341_(), bottom.m_123342_(), bottom.m_123343_(),
				bottom.m_123341_() + 1, level.m_151558_(), bottom.m_123343_() + 1);
		for (LivingEntity entity : level.m_6443_(LivingEntity.class, square,
				living -> !living.m_5833_())) {
			// Eighths from the stack's bottom to the feet. The 1.0E-6 keeps float error from
			// dropping an exact eighth: feet 0.375 above the bottom give 3, not 2.
			int under = (int) Math.floor((entity.m_20191_().f_82289_ - bottom.m_123342_())
					* DEEPEST + 1.0E-6);
			// The lower bound is what the stack already holds, so an entity standing inside the
			// snow never lowers the cap beneath it.
			cap = Math.min(cap, Mth.m_14045_(under, stack.eighths(), cap));
		}
		return cap;
	}

	/** How far the feet are above the bottom of the snow stack under them, in blocks and
	 *  at most three; 0 when no snow other than powder snow is found within two blocks
	 *  below through blocks without collision. */
	public static double depthUnder(BlockGetter level, Vec3 feet) {
		// Read just below the feet, so feet resting exactly on a block's top find that block.
		BlockPos.MutableBlockPos at = BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ - 1.0E-3,
				feet.f_82481_).m_122032_();
		// Look down through blocks without collision for the snow.
		for (int below = 0; below <= 2; below++) {
			BlockState state = level.m_8055_(at);
			if (isSnow(state) && !state.m_60713_(Blocks.f_152499_)) {
				// The bound DEEPEST * 3.0 / DEEPEST is 3.0. Feet 1.25 above the stack's bottom
				// return 1.25.
				return Mth.m_14008_(feet.f_82480_ - at(level, at).bottom().m_123342_(), 0.0, DEEPEST * 3.0 / DEEPEST);
			}
			// Only blocks with no collision are looked through, three at most counting the first.
			if (!state.m_60812_(level, at).m_83281_()) {
				break;
			}
			at.m_122173_(Direction.DOWN);
		}
		return 0.0;
	}

	/** A replaceable bush with no fluid in it. */
	public static boolean loosePlant(BlockState state) {
		return state.m_60734_() instanceof BushBlock && state.m_247087_() && state.m_60819_().m_76178_();
	}
}
