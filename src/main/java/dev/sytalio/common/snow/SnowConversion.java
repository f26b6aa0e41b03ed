package dev.sytalio.common.snow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Turns ordinary snow layers into {@link SlopeSnowBlock}s.
 * <p>
 * Placed snow layers and chunks that load are queued per level, and the queue is worked off a
 * little at the end of every server level tick.
 * <p>
 * The snow settings are looked up on every tick; while sloping of ordinary snow is turned off,
 * the queue of a level is dropped instead of being worked off.
 */
public final class SnowConversion {
	/**
	 * How many chunks with snow we convert at most per tick.
	 */
	private static final int TURNED_A_TICK = 4;

	/**
	 * How many queued chunks we look at at most per tick.
	 */
	private static final int LOOKED_A_TICK = 200;
	private static final int QUIETLY = 18;

	/**
	 * Chunks that have loaded and placements that have happened recently, per level. The queue is
	 * worked on a little every tick instead of all at once.
	 */
	private static final Map<ServerLevel, Waiting> WAITING = new ConcurrentHashMap<>();

	/**
	 * Whether placements are currently exempt from being queued (see {@link #leaving(Runnable)}).
	 */
	private static boolean leaving;

	private SnowConversion() {
	}

	/** Handles a snow layer block being placed: queues its position for conversion. */
	public static void placed(ServerLevel level, BlockPos pos, BlockState state) {
		if (state.m_60713_(Blocks.f_50125_) && !leaving) {
			waiting(level).places().add(pos.m_7949_());
		}
	}
	/**
	 * Runs {@code change} with the queuing of placed snow suspended, so snow layers placed in here
	 * stay as they are. The flag is cleared again even if {@code change} throws.
	 */
	static void leaving(Runnable change) {
		leaving = true;
		try {
			change.run();
		} finally {
			leaving = false;
		}
	}

	/**
	 * Changes the snow layer at this position to a slope block.
	 *
	 * @return whether a block was actually turned (only snow blocks will be turned)
	 */
	public static boolean convert(ServerLevel level, BlockPos pos) {
		var state = level.m_8055_(pos);
		if (!state.m_60713_(Blocks.f_50125_)) {
			return false;
		}

		// The new block keeps the layer value of the replaced state.
		level.m_7731_(
				pos,
				SlopeSnowBlock.of(state.m_61143_(SnowLayerBlock.f_56581_), 0, false),
				QUIETLY);
		return true;
	}

	/**
	 * Finds every snow layer block in the chunk.
	 */
	public static List<BlockPos> thinSnow(LevelChunk chunk) {
		var found = new ArrayList<BlockPos>();
		var origin = chunk.m_7697_();

		for (var index = 0; index < chunk.m_151559_(); index++) {
			var section = chunk.m_183278_(index);
			// Skipping these sections avoids the 16 × 16 × 16 = 4096 block reads of a full scan.
			if (section.m_188008_() || !section.m_63002_(state -> state.m_60713_(Blocks.f_50125_))) {
				continue;
			}

			var sectionY = SectionPos.m_123223_(chunk.m_151568_(index));
			for (var y = 0; y < 16; y++) {
				for (var z = 0; z < 16; z++) {
					for (var x = 0; x < 16; x++) {
						if (section.m_62982_(x, y, z).m_60713_(Blocks.f_50125_)) {
							found.add(new BlockPos(origin.m_45604_() + x, sectionY + y, origin.m_45605_() + z));
						}
					}
				}
			}
		}

		return found;
	}

	/**
	 * Whether this chunk and all of its directly neighbouring chunks are loaded.
	 */
	public static boolean ready(ServerLevel level, ChunkPos chunk) {
		// Checks the 3 by 3 block of chunks, 9 lookups, centred on the given one.
		for (var dx = -1; dx <= 1; dx++) {
			for (var dz = -1; dz <= 1; dz++) {
				if (level.m_7726_().m_7131_(chunk.f_45578_ + dx, chunk.f_45579_ + dz) == null) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Adds the chunk to the conversion queue.
	 */
	public static void queue(ServerLevel level, ChunkPos chunk) {
		waiting(level).chunks().add(chunk);
	}

	private static Waiting waiting(ServerLevel level) {
		// Each level gets its entry on first use; the concurrent queues let entries be added while
		// work polls them.
		return WAITING.computeIfAbsent(level, existing -> new Waiting(
				new ConcurrentLinkedQueue<>(),
				new ConcurrentLinkedQueue<>()));
	}

	/**
	 * Processes the queue a little, using the current snow settings.
	 */
	public static void work(ServerLevel level) {
		work(level, SnowSettings.get());
	}

	/**
	 * {@link #work} against the given settings.
	 */
	static void work(ServerLevel level, SnowSettings.Values settings) {
		var state = WAITING.get(level);
		// No entry means nothing has been queued since the level's queue was last dropped.
		if (state == null) {
			return;
		}

		if (!settings.slopeOrdinarySnow()) {
			// While conversion is off the queue is never served, so drop it.
			WAITING.remove(level);
			return;
		}

		// Placed snow is converted right away if its neighbourhood is loaded; otherwise it is dropped.
		for (var place = state.places().poll(); place != null; place = state.places().poll()) {
			if (ready(level, new ChunkPos(place))) {
				convert(level, place);
			}
		}

		// Look at up to LOOKED_A_TICK queued chunks, converting snow in at most TURNED_A_TICK of them.
		var turned = 0;
		// The budget is fixed from the queue size before the loop, so chunks put back below are
		// not polled again in the same tick. With 3 queued chunks and none ready, each is polled
		// once and re-added, leaving 3.
		for (var budget = Math.min(LOOKED_A_TICK, state.chunks().size()); budget > 0 && turned < TURNED_A_TICK; budget--) {
			var pos = state.chunks().poll();
			var chunk = pos == null ? null : level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
			// A chunk the lookup no longer finds is dropped for good, not queued again.
			if (chunk == null) {
				continue;
			}

			if (!ready(level, pos)) {
				// Retry later, once the neighbouring chunks are loaded.
				state.chunks().add(pos);
				continue;
			}

			var found = thinSnow(chunk);
			// Only chunks that held snow count against TURNED_A_TICK; empty chunks use up only the
			// look budget.
			if (!found.isEmpty()) {
				found.forEach(at -> convert(level, at));
				turned++;
			}
		}
	}

	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
			queue(level, chunk.m_7697_());
		}
	}

	@SubscribeEvent
	public static void onLevelTick(TickEvent.LevelTickEvent event) {
		// Only the END phase of a server level's tick does the work, so it runs once per tick.
		if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) {
			work(level);
		}
	}

	@SubscribeEvent
	public static void onUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) {
			// Drops the level's queue so the map does not keep an unloaded level.
			WAITING.remove(level);
		}
	}

	private record Waiting(Queue<ChunkPos> chunks, Queue<BlockPos> places) {
	}
}
