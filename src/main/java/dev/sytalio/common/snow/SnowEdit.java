/*
 * Gathers snow block changes in an ordered map, checks them against Forge placement events and
 * writes them together. A caller builds a SnowEdit, which records at once the clear living
 * entities in the columns it covers. The caller then uses the static mayChange and allowed checks,
 * queues states through set and the stack helpers, and calls finish once. finish drops entries the
 * world already matches and posts one multi-place event. It then sets the rest bottom up, updates
 * the snowy look of the ground under each changed column, and lifts out the gathered entities the
 * snow now buries.
 */
package dev.sytalio.common.snow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

/**
 * The one way snow is changed on someone's behalf: who may change which blocks, a change
 * gathered block by block and put into the world at once, and what it leaves behind - the
 * ground under it settled and the creatures it buried lifted out.
 */
public final class SnowEdit {
	/** Neighbour updates and a send to clients, as for any block set in play. */
	private static final int UPDATE = 3;
	/** Only a send to clients: a ground's snowy look changes nothing around it. */
	private static final int LOOK_ONLY = 2;

	private final ServerLevel level;
	/** The living entities around the edit that touched no block before it. */
	private final List<LivingEntity> clear;
	/** The states to set, by position, in the order they were first set. */
	private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();

	/**
	 * An edit of the columns within {@code reach} of {@code middle}, on either axis. The
	 * entities standing clear there are gathered now, before anything changes.
	 */
	public SnowEdit(ServerLevel level, BlockPos middle, int reach) {
		// clear is filled here, before any set, so it reflects the world as it stood before the
		// edit.
		this.level = level;
		// Whole columns over the full build height. Reach 1 around x 10 covers x 9 to 12, the
		// far edge of the last column included.
		this.clear = thoseClear(level, new AABB(
				middle.m_123341_() - reach, level.m_141937_(), middle.m_123343_() - reach,
				middle.m_123341_() + reach + 1, level.m_151558_(), middle.m_123343_() + reach + 1));
	}

	//--- who may change what -----------------------------------------------

	/**
	 * Whether the player may change the stack: its blocks, or the spot it starts at when it is
	 * bare. Refused for spectators and in adventure mode, and wherever a claim cancels the
	 * placement of one of those blocks.
	 */
	public static boolean mayChange(ServerPlayer player, SnowStacks.Stack stack, ItemStack tool) {
		// The player check comes first, so spectators and players who may not build are refused
		// without any event being posted.
		if (!mayBuild(player)) {
			return false;
		}
		// A bare stack has no blocks, so its bottom spot is asked instead. Asking stops at the
		// first refusal, so no block is asked twice.
		for (int i = 0; i < Math.max(1, stack.blocks()); i++) {
			if (!asked(player, stack.bottom().m_6630_(i))) {
				return false;
			}
		}
		return true;
	}

	/** Whether the player may change the block at a position, by the same rules. */
	public static boolean mayChange(ServerPlayer player, BlockPos pos, ItemStack tool) {
		return mayBuild(player) && asked(player, pos);
	}

	/**
	 * The room the player may fill, in eighths: {@code room}, cut where the first block above
	 * the stack that the player may not change begins. The stack's own blocks, or its bottom
	 * spot when it is bare, are left to {@link #mayChange(ServerPlayer, SnowStacks.Stack,
	 * ItemStack)}, so callers ask that first and no block is asked twice.
	 */
	public static int allowed(ServerPlayer player, SnowStacks.Stack stack, int room, ItemStack tool) {
		// A stack holding 10 eighths asked for room 20 gets 10, the fill it already has. A room
		// smaller than its contents, say 5, comes back as 5.
		if (!mayBuild(player)) {
			// Nothing may be added: the stack keeps what it holds.
			return Math.min(room, stack.eighths());
		}
		// Every block the room reaches into, any part of a block counting. For a stack of 6
		// with room 20, blocks 1 and 2 are asked; a refusal at block 2 cuts the room to 16.
		int reaches = (room + SnowStacks.DEEPEST - 1) / SnowStacks.DEEPEST;
		// Starting at the stack's block count skips blocks that mayChange has already asked about.
		// A bare stack starts at 1, because its bottom spot counted as block 0.
		for (int i = Math.max(1, stack.blocks()); i < reaches; i++) {
			if (!asked(player, stack.bottom().m_6630_(i))) {
				return Math.min(room, i * SnowStacks.DEEPEST);
			}
		}
		return room;
	}

	/** Spectators change nothing, nor do players who may not build (adventure mode). */
	private static boolean mayBuild(ServerPlayer player) {
		return !player.m_5833_() && player.m_36326_();
	}

	/**
	 * One placement event for the player at the position, as any claim would see a block
	 * placed there; false when it is cancelled, outside the build height or in a chunk not
	 * loaded, which is never loaded for the asking.
	 */
	private static boolean asked(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.m_284548_();
		if (level.m_151570_(pos) || !level.m_46749_(pos)) {
			return false;
		}
		// The block below stands for what the snow is placed against.
		BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
				BlockSnapshot.create(level.m_46472_(), level, pos), level.m_8055_(pos.m_7495_()), player);
		// Forge's post returns true when a listener cancelled the event, so a cancelled placement
		// means the change is not allowed.
		return !MinecraftForge.EVENT_BUS.post(event);
	}

	//--- the creatures in the way ------------------------------------------

	/**
	 * The living entities in the box, spectators aside, that touch no block now. Gathered
	 * before a change, so that {@link #lift} can free afterwards those the change buried and
	 * leave alone those already stuck before.
	 */
	public static List<LivingEntity> thoseClear(ServerLevel level, AABB box) {
		// An entity already stuck in a block is not gathered, so finish never moves it even if the
		// edit adds snow around it.
		return level.m_6443_(LivingEntity.class, box,
				entity -> !entity.m_5833_() && level.m_45786_(entity));
	}

	/**
	 * Raises an entity that now collides with a block exactly onto what it stands in; one that
	 * is clear stays put. A server player is moved by a relative teleport, so it keeps its
	 * speed; one that cannot be freed below the build limit is left where it is.
	 */
	public static void lift(ServerLevel level, Entity entity) {
		AABB box = entity.m_20191_();
		// An entity that is already clear gets no movement and no teleport.
		if (level.m_45756_(entity, box)) {
			return;
		}
		CollisionContext context = CollisionContext.m_82750_(entity);
		// Each round raises the box onto the highest collision part it overlaps, until it
		// overlaps none. A pig buried by two full blocks goes up one block, then another.
		while (!level.m_45756_(entity, box)) {
			// top starts at the box's bottom, so only parts that rise above the feet can raise it.
			double top = box.f_82289_;
			for (BlockPos pos : BlockPos.m_121940_(
					BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
					BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
				// The shape is taken with the entity's own collision context, so it is measured as
				// that entity would meet it.
				for (AABB part : level.m_8055_(pos).m_60742_(level, pos, context).m_83299_()) {
					AABB placed = part.m_82338_(pos);
					if (placed.m_82381_(box)) {
						top = Math.max(top, placed.f_82292_);
					}
				}
			}
			// Nothing found to stand on (another entity, say), or no room below the build
			// limit: the entity stays where it was.
			if (top <= box.f_82289_ || top >= level.m_151558_()) {
				return;
			}
			// Example: feet at y 64.0 inside a full block at 64 give a top of 65.0. The box rises
			// by 1 and is tested again.
			box = box.m_82386_(0.0, top - box.f_82289_, 0.0);
		}
		// The entity's y moves by exactly as much as its box rose, so it works even when the
		// position and the box's bottom differ.
		double y = entity.m_20186_() + (box.f_82289_ - entity.m_20191_().f_82289_);
		if (entity instanceof ServerPlayer player) {
			// Every axis and the rotation relative, so the client keeps its motion and only
			// moves up: a player lifted half a block is told (0, 0.5, 0).
			player.m_264318_(level, player.m_20185_(), y, player.m_20189_(),
					EnumSet.allOf(RelativeMovement.class), player.m_146908_(), player.m_146909_());
		} else {
			// Other entities are placed at the new height with x and z unchanged.
			entity.m_6034_(entity.m_20185_(), y, entity.m_20189_());
		}
	}

	//--- the ground under the snow -----------------------------------------

	/**
	 * Sets the snowy look of the block at the position (grass, podzol, mycelium) to whether
	 * snow lies on it now. Blocks without that look are left alone.
	 */
	public static void settleGround(Level level, BlockPos pos) {
		BlockState ground = level.m_8055_(pos);
		// A state without the snowy property returns here, unchanged.
		if (!ground.m_61138_(BlockStateProperties.f_61451_)) {
			return;
		}
		// Any snow counts: slope snow, vanilla layers, snow blocks and powder snow.
		boolean snowy = SnowStacks.isSnow(level.m_8055_(pos.m_7494_()));
		// Only a real difference is written, so settling the same ground again sends nothing.
		if (ground.m_61143_(BlockStateProperties.f_61451_) != snowy) {
			level.m_7731_(pos, ground.m_61124_(BlockStateProperties.f_61451_, snowy), LOOK_ONLY);
		}
	}

	//--- the change --------------------------------------------------------

	/**
	 * Records a state for a position. The last set of a position wins, and a set to the state
	 * the world holds there is no change at all.
	 */
	public void set(BlockPos pos, BlockState state) {
		BlockPos at = pos.m_7949_();
		// Setting a position back to what the world holds drops the earlier set. Set A and then
		// back to the original, it leaves no entry, and changed() stays false.
		if (level.m_8055_(at).equals(state)) {
			states.remove(at);
		} else {
			states.put(at, state);
		}
	}

	/** The state a position will hold: the one set for it, else the world's. */
	private BlockState seen(BlockPos pos) {
		BlockState state = states.get(pos);
		return state != null ? state : level.m_8055_(pos);
	}

	/** Turns the vanilla powder snow in the stack into snow blocks, which hold the same eighths. */
	public void firmPowder(SnowStacks.Stack stack) {
		for (int i = 0; i < stack.blocks(); i++) {
			BlockPos pos = stack.bottom().m_6630_(i);
			// The check goes through seen, so a block already queued in this edit is judged by its
			// queued state, not the world's.
			if (seen(pos).m_60713_(Blocks.f_152499_)) {
				set(pos, Blocks.f_50127_.m_49966_());
			}
		}
	}

	/**
	 * Turns the vanilla snow layers in the stack into loose sloped snow of as many layers, and
	 * nothing else. What was already set for a block is what is looked at, so a block set to
	 * slope snow earlier in the edit stays as set.
	 */
	public void slopeThinSnow(SnowStacks.Stack stack) {
		for (int i = 0; i < stack.blocks(); i++) {
			BlockPos pos = stack.bottom().m_6630_(i);
			BlockState state = seen(pos);
			if (state.m_60713_(Blocks.f_50125_)) {
				set(pos, SlopeSnowBlock.of(state.m_61143_(SnowLayerBlock.f_56581_), 0, false));
			}
		}
	}

	/**
	 * Rewrites the column from the stack's bottom to hold {@code eighths} as packed slope snow
	 * without powder, full blocks first, with {@code stripes} on the top block only. The
	 * stack's old blocks above the new top are taken away.
	 */
	public void depth(SnowStacks.Stack stack, int eighths, int stripes) {
		// 20 eighths make blocks of 8, 8 and 4, the 4 striped; a stack of four blocks loses its
		// fourth.
		int blocks = (eighths + SnowStacks.DEEPEST - 1) / SnowStacks.DEEPEST;
		// The loop runs over the taller of the old and the new column, so old blocks above the new
		// top are queued as air.
		for (int i = 0; i < Math.max(blocks, stack.blocks()); i++) {
			BlockPos pos = stack.bottom().m_6630_(i);
			if (i >= blocks) {
				set(pos, Blocks.f_50016_.m_49966_());
				// A block above the new top gets air and skips the snow state.
				continue;
			}
			// Every block holds a full DEEPEST except the last. For 20 eighths, i 2 gives min(8,
			// 20 - 16) = 4.
			BlockState snow = SlopeSnowBlock.of(Math.min(SnowStacks.DEEPEST, eighths - SnowStacks.DEEPEST * i), 0, true);
			set(pos, i == blocks - 1 ? snow.m_61124_(SlopeSnowBlock.GROOMED, stripes) : snow);
		}
	}

	/** Whether anything set differs from what the world held when it was set. */
	public boolean changed() {
		return !states.isEmpty();
	}

	/**
	 * Puts the change into the world on the actor's behalf, and returns whether it did. Nothing
	 * changed is no edit. The whole change is offered to the claims as one multi-place event
	 * first: cancelled, the world stays exactly as it was, nothing dropped and no plant given
	 * back. Otherwise the states are set with their neighbour updates, the ground under each
	 * changed column is settled, and the entities gathered clear are lifted out of the snow.
	 */
	public boolean finish(Entity actor) {
		// Entries the world has come to hold meanwhile are no change any more.
		List<Map.Entry<BlockPos, BlockState>> changes = new ArrayList<>();
		for (Map.Entry<BlockPos, BlockState> change : states.entrySet()) {
			if (!level.m_8055_(change.getKey()).equals(change.getValue())) {
				changes.add(change);
			}
		}
		// When the world already matches every entry, no event is posted and no entity is lifted.
		if (changes.isEmpty()) {
			return false;
		}
		// Asked before anything is set, so a refusal needs nothing undone. The snapshots hold the
		// blocks about to be replaced.
		List<BlockSnapshot> replaced = new ArrayList<>();
		for (Map.Entry<BlockPos, BlockState> change : changes) {
			replaced.add(BlockSnapshot.create(level.m_46472_(), level, change.getKey()));
		}
		// The first entry in first-set order decides the block the event treats as placed against,
		// which is the one below it.
		BlockPos first = changes.get(0).getKey();
		if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(
				replaced, level.m_8055_(first.m_7495_()), actor))) {
			return false;
		}
		// Bottom up, so a raised column's new block is set on a block already full: set top
		// down, it stood on the old, thinner block, and a neighbour set beside it meanwhile
		// found it unsupported and turned it to air. The upper block of a lowered column, its
		// support shrinking under it, goes to air as it was to.
		changes.sort(Comparator.comparingInt(change -> change.getKey().m_123342_()));
		// The lowest changed block of each column, by x and z: set bottom up, the first one put
		// for a column is its lowest.
		Map<BlockPos, BlockPos> lowest = new HashMap<>();
		for (Map.Entry<BlockPos, BlockState> change : changes) {
			BlockPos pos = change.getKey();
			// UPDATE sends neighbour updates, which is why the bottom-up order above matters.
			level.m_7731_(pos, change.getValue(), UPDATE);
			// The key is x and z with y 0, so each column keeps only its first position, which is
			// its lowest.
			lowest.putIfAbsent(new BlockPos(pos.m_123341_(), 0, pos.m_123343_()), pos);
		}
		// Snow only comes or goes on the ground where the lowest block of a column changed.
		lowest.values().forEach(pos -> settleGround(level, pos.m_7495_()));
		// Lifting runs after every block is set, so each entity is raised onto the finished
		// columns, not half-built ones.
		for (LivingEntity entity : clear) {
			if (!entity.m_213877_()) {
				lift(level, entity);
			}
		}
		return true;
	}
}
