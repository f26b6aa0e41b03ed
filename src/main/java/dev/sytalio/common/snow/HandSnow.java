package dev.sytalio.common.snow;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Placing snow layers by hand.
 */
public final class HandSnow {
	/** The placement last prepared on the server, waiting for {@link #placed}. */
	private static Pending pending;

	private record Pending(ServerLevel level, BlockPos pos, long time, List<LivingEntity> clear) {}

	private HandSnow() {}

	/** Whether snow may be added here: the spot holds snow, or is open above a full block of snow. */
	public static boolean takes(Level level, BlockPos pos) {
		BlockState here = level.m_8055_(pos);
		if (SnowWorld.isSnow(here)) {
			return true;
		}
		BlockState below = level.m_8055_(pos.m_7495_());
		// A full block is 8 layers.
		return PlantCover.open(here) && SnowWorld.isSnow(below)
				&& below.m_61143_(SlopeSnowBlock.LAYERS) == 8;
	}

	/** The state the placed snow takes, or {@code null} where it does not fit. */
	@Nullable
	public static BlockState placement(BlockPlaceContext context) {
		Level level = context.m_43725_();
		BlockPos pos = context.m_8083_();
		BlockState here = level.m_8055_(pos);

		BlockState snow;
		if (SnowWorld.isSnow(here)) {
			// One more layer, ungroomed; a full block takes no more.
			int layers = here.m_61143_(SlopeSnowBlock.LAYERS);
			if (layers == 8) {
				return null;
			}
			// The grooming is reset to 0 because the added layer is fresh snow.
			snow = here.m_61124_(SlopeSnowBlock.LAYERS, layers + 1).m_61124_(SlopeSnowBlock.GROOMED, 0);
		} else {
			// A single new layer, packed like the snow below it.
			snow = SlopeSnowBlock.of(1, 0, level.m_8055_(pos.m_7495_()).m_61143_(SlopeSnowBlock.PACKED));
		}

		// The new snow must not overlap an entity that blocks building.
		AABB space = new AABB(
				pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
				pos.m_123341_() + 1, pos.m_123342_() + snow.m_61143_(SlopeSnowBlock.LAYERS) / 8.0, pos.m_123343_() + 1);
		// The box rises layers / 8 of a block, so 3 layers give 0.375. Spectators never block.
		if (!level.m_6249_((Entity) null, space, entity -> entity.f_19850_ && !entity.m_5833_()).isEmpty()) {
			return null;
		}

		// Only the server records a pending placement. The box covers the spot and its neighbours
		// over the full build height.
		if (level instanceof ServerLevel server) {
			// Remember the entities around the spot now, so they can be lifted once the snow is placed.
			pending = new Pending(server, pos.m_7949_(), server.m_46467_(),
					SnowEdit.thoseClear(server, new AABB(
							pos.m_123341_() - 1, server.m_141937_(), pos.m_123343_() - 1,
							pos.m_123341_() + 2, server.m_151558_(), pos.m_123343_() + 2)));
		}
		return snow;
	}

	/** After the snow is set: lift the remembered entities if this is the placement prepared in the same tick. */
	static void placed(ServerLevel level, BlockPos pos) {
		Pending placed = pending;
		// Any other level, tick or position means this is not the prepared placement, and nothing
		// is lifted.
		if (placed == null || placed.level() != level || placed.time() != level.m_46467_() || !placed.pos().equals(pos)) {
			return;
		}
		// The pending placement is cleared before lifting, so it is used at most once.
		pending = null;

		placed.clear().forEach(entity -> SnowEdit.lift(level, entity));
	}
}
