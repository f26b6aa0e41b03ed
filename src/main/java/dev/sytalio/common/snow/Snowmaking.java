package dev.sytalio.common.snow;

import com.mojang.authlib.GameProfile;

import dev.sytalio.snow.GunAim;
import dev.sytalio.snow.GunCeiling;
import dev.sytalio.snow.GunReach;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Lays snow from snow guns along their precomputed schedule of columns, within a
 * per-tick budget and only where the gun's owner may change the landing spot.
 */
public final class Snowmaking {
	/** Whether it is cold enough to snow at a column. */
	interface Cold {
		boolean at(ServerLevel level, int x, int z);
	}

	/** Whether an owner may change the block at a position. */
	interface Permit {
		boolean may(ServerLevel level, GameProfile owner, BlockPos pos);
	}

	static Cold cold = Storms::snowsAt;
	static BooleanSupplier anywhere = SnowmakingSettings.configured();
	/** How many more columns may be laid this tick; reset at the start of each server tick. */
	static int budget = SnowmakingSettings.MAX_USUAL;
	/** The profile asked about when a gun has no owner. */
	private static final GameProfile NOBODY = new GameProfile(UUID.nameUUIDFromBytes(
			"sytalio:unowned gun".getBytes()), "[Snow gun]");
	/** Recent permission answers per owner, dimension and position, with the game time
	 *  they were asked at. */
	private static final Map<List<Object>, long[]> ASKED = new HashMap<>();
	private static final int REMEMBER_TICKS = 100;
	/** Decides whether an owner may change a position; replaceable within the package. */
	static Permit permit = Snowmaking::ownerMayChange;

	private Snowmaking() {}

	static void forgetClaims() {
		ASKED.clear();
	}

	/**
	 * Asks as the owner's online player when it is in this level, otherwise as a fake
	 * player with the owner's profile.
	 */
	private static boolean ownerMayChange(ServerLevel level, GameProfile owner, BlockPos pos) {
		LivingEntity entity = level.m_7654_().m_6846_().m_11259_(owner.getId());
		// An owner who is online but in another dimension is asked about as a fake player in this
		// level.
		if (entity == null || ((ServerPlayer) entity).m_284548_() != level) {
			entity = FakePlayerFactory.get(level, owner);
		}
		return SnowEdit.mayChange((ServerPlayer) entity, pos, ItemStack.f_41583_);
	}

	/** Whether snow may change this position for this owner, with the answer remembered
	 *  for REMEMBER_TICKS ticks. */
	private static boolean permitted(ServerLevel level, GameProfile owner, BlockPos pos) {
		if (owner == null) {
			owner = NOBODY;
		}
		// Lists compare element by element, so the same owner, dimension and position find the
		// same entry.
		List<Object> key = List.of(owner.getId(), level.m_46472_().m_135782_(), pos.m_121878_());
		long now = level.m_46467_();
		long[] seen = ASKED.get(key);
		// An answer is reused for fewer than 100 ticks: one asked at 1000 serves through 1099 and
		// is asked again at 1100.
		if (seen != null && now - seen[0] < REMEMBER_TICKS) {
			return seen[1] == 1;
		}
		boolean may = permit.may(level, owner, pos);
		// Past 4096 entries every answer is dropped at once rather than the oldest, and later
		// questions refill the map.
		if (ASKED.size() > 4096) {
			ASKED.clear();
		}
		ASKED.put(key, new long[] { now, may ? 1 : 0 });
		return may;
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Reset only in the START phase, so each tick's budget is set once before guns use it.
		if (event.phase == TickEvent.Phase.START) {
			newTick();
		}
	}

	public static void newTick() {
		budget = SnowmakingSettings.maxPerTick();
	}

	/**
	 * Lays snow for an unowned gun facing a horizontal direction.
	 */
	public static int lay(ServerLevel level, BlockPos gun, int facing, GunReach.Kind kind, int calls, int cursor) {
		return lay(level, gun, facing, kind, calls, cursor, null);
	}

	/**
	 * Lays snow for a gun facing a horizontal direction, at the default pitch of its kind.
	 */
	public static int lay(ServerLevel level, BlockPos gun, int facing, GunReach.Kind kind, int calls, int cursor,
			@Nullable GameProfile owner) {
		return lay(level, gun, GunAim.yawOfFacing(facing), GunAim.defaultPitch(kind), kind, calls, cursor, owner);
	}

	/**
	 * Goes through up to {@code calls} columns of the gun's schedule from {@code cursor} on,
	 * while the tick's budget lasts, and returns where to continue next time.
	 */
	public static int lay(ServerLevel level, BlockPos gun, double yaw, double pitch, GunReach.Kind kind, int calls,
			int cursor, @Nullable GameProfile owner) {
		int[][] columns = GunReach.schedule(kind, yaw, pitch);
		SnowSettings.Values values = SnowSettings.get();
		boolean warmToo = anywhere.getAsBoolean();
		// floorMod wraps a negative or too-large cursor: cursor -1 with 10 columns starts at 9.
		int at = Math.floorMod(cursor, columns.length);
		// The budget is shared by every gun in a tick, so a gun reached after it runs out lays
		// nothing. calls counts columns visited, not columns laid.
		for (int i = 0; i < calls && budget > 0; i++) {
			int[] c = columns[at];
			// The cursor also moves past columns that are skipped.
			at = (at + 1) % columns.length;
			int x = gun.m_123341_() + c[0], z = gun.m_123343_() + c[1];
			// A column takes snow when loaded, cold (or snowing anywhere is configured), its
			// top no higher than the gun reaches at that distance, and the owner may change
			// the landing spot.
			if (level.m_46805_(new BlockPos(x, gun.m_123342_(), z)) && (warmToo || cold.at(level, x, z))) {
				double top = Storms.topAfter(level, x, z);
				// A NaN top would pass the negated comparison, since every comparison with NaN is
				// false, so NaN is excluded separately. The permission check comes last, so it is
				// only asked about columns that passed the rest.
				if (!Double.isNaN(top) && !(top > gun.m_123342_()
						+ GunCeiling.height(kind, Math.sqrt((double) c[0] * c[0] + (double) c[1] * c[1]), pitch))
						&& permitted(level, owner, Storms.landing(level, x, z))) {
					// Only columns that actually get snow use up the budget.
					budget--;
					Storms.fall(level, x, z, values);
				}
			}
		}
		return at;
	}
}
