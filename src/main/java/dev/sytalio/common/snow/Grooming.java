package dev.sytalio.common.snow;

import dev.sytalio.snow.RakePlan;
import dev.sytalio.snow.RakeSpot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Raking snow as one act. We read the snow under the whole band in one pass, ask {@link RakePlan} where the snow should lie, and apply the
 * answer through {@link SnowEdit}.
 */
public final class Grooming {
	private Grooming() {}

	/**
	 * Rake the band.
	 *
	 * @param open    where the rake reaches; {@code x,z} are offsets from the middle
	 * @param moves   how many moves {@link RakePlan} may make
	 * @param tool    the tool in hand
	 * @param stripes handed to each depth change
	 * @return what {@link SnowEdit#finish} reports
	 */
	public static boolean groom(ServerPlayer player, BlockPos middle, int reach, OpenSpots open, int moves, ItemStack tool, int stripes) {
		ServerLevel level = player.m_284548_();
		SnowStacks.Stack[][] stacks = read(level, middle, reach);
		// Both grids are square with side 2 * reach + 1, and offset xx maps to index xx + reach.
		// With reach 2, offsets -2..2 become indexes 0..4.
		RakeSpot[][] spots = new RakeSpot[stacks.length][stacks.length];
		for (int xx = -reach; xx <= reach; xx++) {
			for (int zz = -reach; zz <= reach; zz++) {
				SnowStacks.Stack stack = stacks[xx + reach][zz + reach];
				if (stack == null) {
					continue;
				}
				// A spot is free only when the rake reaches it, the player may touch it, the snow
				// is supported and nothing occupies it.
				boolean free =
						open.test(xx, zz) && mayTouch(player, stack, tool) && SnowStacks.supported(level, stack) && !SnowStacks.occupied(level, stack);
				// The room is capped at 64 before asking how much the player may add. A closed
				// spot is allowed nothing more.
				int most = free
						? SnowEdit.allowed(player, stack, Math.min(SnowStacks.room(level, stack), 64), tool)
						: 0;
				// Heights are counted in eighths of a block. A bottom at y 70 gives 560. The limit
				// never falls below the snow already there.
				spots[xx + reach][zz + reach] = new RakeSpot(stack.bottom().m_123342_() * 8, stack.eighths(), free, Math.max(stack.eighths(), most));
			}
		}

		SnowEdit edit = new SnowEdit(level, middle, reach);
		int[][] depths = RakePlan.groom(spots, moves);
		for (int xx = 0; xx < spots.length; xx++) {
			for (int zz = 0; zz < spots.length; zz++) {
				// Spots with no snow, and closed spots, keep their snow whatever depth the plan
				// gives them.
				if (spots[xx][zz] == null || !spots[xx][zz].open()) {
					continue;
				}
				edit.depth(stacks[xx][zz], depths[xx][zz], stripes);
			}
		}
		// Once anything changed, the snow just outside the open spots is thinned to meet the raked snow.
		if (edit.changed()) {
			for (int xx = -reach; xx <= reach; xx++) {
				for (int zz = -reach; zz <= reach; zz++) {
					SnowStacks.Stack stack = stacks[xx + reach][zz + reach];
					// Only spots outside the reach that touch an open spot, corners included, are
					// thinned.
					if (stack != null && !open.test(xx, zz) && beside(open, xx, zz) && mayTouch(player, stack, tool)) {
						edit.slopeThinSnow(stack);
					}
				}
			}
		}
		return edit.finish(player);
	}

	/** Whether this spot or any of its eight neighbours is open. */
	private static boolean beside(OpenSpots open, int xx, int zz) {
		// The spot itself is tested too, but the caller has already ruled out open spots.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				if (open.test(xx + dx, zz + dz)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The snow under the band, one column per spot.
	 *
	 * <p>
	 * The band is read ring by ring from the middle outwards; each column is searched from the top and the ground of the neighbouring column one
	 * ring further in.
	 */
	private static SnowStacks.Stack[][] read(ServerLevel level, BlockPos middle, int reach) {
		int n = 2 * reach + 1;
		SnowStacks.Stack[][] stacks = new SnowStacks.Stack[n][n];
		int[][] heights = new int[n][n];
		int[][] grounds = new int[n][n];
		for (int ring = 0; ring <= reach; ring++) {
			for (int xx = -ring; xx <= ring; xx++) {
				for (int zz = -ring; zz <= ring; zz++) {
					// Only the edge of this ring is read. Spots further in were read in earlier
					// rings, so their heights are ready.
					if (Math.max(Math.abs(xx), Math.abs(zz)) != ring) {
						continue;
					}
					// Clamping to 1 - ring .. ring - 1 steps one ring toward the middle. With ring
					// 3, offset (3, -1) reads the neighbour at (2, -1). Ring 0 uses the middle's
					// own height, so these indexes are never read there.
					int ix = Mth.m_14045_(xx, 1 - ring, Math.max(0, ring - 1)) + reach;
					int iz = Mth.m_14045_(zz, 1 - ring, Math.max(0, ring - 1)) + reach;
					int from = ring == 0 ? middle.m_123342_() : heights[ix][iz];
					int ground = ring == 0 ? middle.m_123342_() : grounds[ix][iz];
					SnowStacks.Stack stack = SnowStacks.near(level, middle.m_123341_() + xx, middle.m_123343_() + zz, from);
					// The search is only repeated when the ground is at a different height, since
					// otherwise it would look in the same place again.
					if (stack == null && ground != from) {
						// Nothing near the neighbour's top, so look again near its ground.
						stack = SnowStacks.near(level, middle.m_123341_() + xx, middle.m_123343_() + zz, ground);
					}
					stacks[xx + reach][zz + reach] = stack;
					// Where no snow is found, the neighbour's heights are passed on, so the next
					// ring still has somewhere to search from.
					heights[xx + reach][zz + reach] = stack == null ? from : stack.top().m_123342_();
					grounds[xx + reach][zz + reach] = stack == null ? ground : stack.bottom().m_123342_();
				}
			}
		}
		return stacks;
	}

	/** Whether the snow is uncovered and the player may change it with this tool. */
	private static boolean mayTouch(ServerPlayer player, SnowStacks.Stack stack, net.minecraft.world.item.ItemStack tool) {
		return !SnowStacks.covered(player.m_9236_(), stack) && SnowEdit.mayChange(player, stack, tool);
	}

	/** Whether the rake reaches a spot {@code dx},{@code dz} from the middle. */
	public interface OpenSpots {
		boolean test(int dx, int dz);
	}
}
