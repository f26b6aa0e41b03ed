package dev.sytalio.common.lift;

import dev.sytalio.SytaLio;
import dev.sytalio.common.SkiData;
import dev.sytalio.common.SkiEvents;
import dev.sytalio.common.TestPlayers;
import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.common.snow.SnowRegistry;
import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.LiftPath;
import dev.sytalio.lift.Point;
import dev.sytalio.lift.Way;
import dev.sytalio.net.SkiPosePacket;
import dev.sytalio.ski.Plant;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Riding and getting off the lift. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class RidingGameTests {
	private static boolean aboard(Entity entity) {
		// Only a ChairEntity vehicle counts as being aboard; any other mount does not.
		return entity.m_20202_() instanceof ChairEntity;
	}

	/** Builds a lift and hands {@code body} a way to put players on it. */
	private static void ride(GameTestHelper helper, Consumer<Ride> body) {
		LiftGameTests.withLift(helper, site -> {
			var ride = new Ride(helper, site, site.built(), new ArrayList<>());
			try {
				body.accept(ride);
			} finally {
				// Whatever happened, no fake player stays behind after its test.
				for (ServerPlayer player : ride.players) {
					player.m_8127_();
					TestPlayers.leave(player);
				}
			}
		});
	}

	/** Horizontal distance from {@code a} to ({@code x}, {@code z}). */
	private static double flat(Vec3 a, double x, double z) {
		return Math.hypot(a.f_82479_ - x, a.f_82481_ - z);
	}

	/** A running lift and the people riding it. */
	private record Ride(
		GameTestHelper helper, LiftGameTests.Site site, LiftLine line,
		List<ServerPlayer> players
	) {
		/** A survival player standing at the bottom. */
		ServerPlayer rider() {
			ServerPlayer player = TestPlayers.join(helper);
			player.m_143403_(GameType.SURVIVAL);
			players.add(player);
			move(player, Vec3.m_82539_(site.at(new BlockPos(9, 2, 23))));
			return player;
		}

		/** The player leaves the server. */
		UUID quit(ServerPlayer player) {
			TestPlayers.leave(player);
			players.remove(player);
			return player.m_20148_();
		}

		/** Returns, as a fresh object, under the id they left with. */
		ServerPlayer rejoin(UUID id) {
			ServerPlayer player = TestPlayers.join(helper, id, 0);
			players.add(player);
			return player;
		}

		/** Whether {@code entity} stands at ground level. */
		boolean onGround(Entity entity) {
			// Within 0.01 of the bottom station's block y counts as standing on the ground.
			return Math.abs(entity.m_20186_() - ground()) < 1e-2;
		}

		void move(Entity entity, Vec3 to) {
			if (entity instanceof ServerPlayer player) {
				player.m_8999_(
					helper.m_177100_(), to.f_82479_, to.f_82480_, to.f_82481_, 0.0F, 0.0F
				);
			} else {
				entity.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
			}
		}

		void tick() {
			// Travel is read before the line ticks, so boarding gets both ends of this tick's
			// movement. Reading it after tickLine would give a span of zero.
			double before = line.clock.travel();
			LiftManager.tickLine(helper.m_177100_(), line);
			LiftBoarding.tick(helper.m_177100_(), line, before);
		}

		void run(int ticks) {
			for (int i = 0; i < ticks; i++) tick();
		}

		void runUntil(BooleanSupplier done, int limit, String what) {
			for (int i = 0; i < limit; i++) {
				if (done.getAsBoolean()) return;
				tick();
			}
			// This always fails, with the message naming what never happened.
			LiftGameTests.check(helper, false, what + " did not happen in " + limit + " ticks");
		}

		// Where riders wait for a carrier going {@code way}, at station height:
		Vec3 loadSpot(Way way) {
			var point = line.path().at(line.path().loadDistance(way)).point();
			// The x and z come from the path at the loading distance, and the height comes from
			// the station. Going UP means the bottom station.
			return new Vec3(point.x(), station(way == Way.UP).f_82480_, point.z());
		}

		Vec3 station(boolean bottom) {
			return Vec3.m_82539_(site.at(
				bottom ? LiftGameTests.Site.BOTTOM : LiftGameTests.Site.TOP
			));
		}

		double ground() {
			return site.at(LiftGameTests.Site.BOTTOM).m_123342_();
		}

		boolean seated(Entity entity) {
			return LiftData.of(helper.m_177100_()).riders().containsKey(entity.m_20148_());
		}

		/** Puts {@code entity} in the {@code carrier}th chair, going up. */
		void seat(Entity entity, int carrier) {
			LiftGameTests.check(
				helper,
				LiftBoarding.seat(helper.m_177100_(), line, carrier, entity, Way.UP),
				"not seated"
			);
			LiftGameTests.check(helper, aboard(entity), "not riding a chair");
		}
	}

	/** Waiting players board in order, only two to a chair. */
	@GameTest(m_177046_ = "lift")
	public static void waitingPlayersBoardInOrder(GameTestHelper helper) {
		ride(helper, ride -> {
			var waiting = new ArrayList<ServerPlayer>();
			// One tick between arrivals means each player's place in the queue differs from the
			// next one's.
			for (int i = 0; i < 3; i++) {
				var player = ride.rider();
				ride.move(player, ride.loadSpot(Way.UP));
				waiting.add(player);
				ride.tick();
			}

			// These 20 ticks let the queue settle while the line is still off.
			ride.run(20);
			ride.line().on = true;

			ride.runUntil(() -> aboard(waiting.get(0)), 400, "boarding");

			LiftGameTests.check(
				helper,
				waiting.get(1).m_20202_() == waiting.get(0).m_20202_(),
				"second not alongside"
			);
			// The third must wait, because a chair takes two.
			LiftGameTests.check(
				helper, !aboard(waiting.get(2)), "three on a two-seat chair"
			);

			ride.runUntil(() -> aboard(waiting.get(2)), 200, "the third boarding");
			LiftGameTests.check(
				helper,
				waiting.get(2).m_20202_() != waiting.get(0).m_20202_(),
				"same chair"
			);
		});
	}

	/** Spectators and knocked-down skiers are not picked up. */
	@GameTest(m_177046_ = "lift")
	public static void spectatorsAndKnockedDownSkiersDoNotBoard(GameTestHelper helper) {
		ride(helper, ride -> {
			var watching = ride.rider();
			watching.m_143403_(GameType.SPECTATOR);
			ride.move(watching, ride.loadSpot(Way.UP));

			var fallen = ride.rider();
			ride.move(fallen, ride.loadSpot(Way.UP));
			SkiData.clipOn(fallen, new ItemStack(SytaLio.SKIS.get()));
			SkiData.acceptPose(
				fallen, new SkiPosePacket(0.0F, false, true, false, Plant.NONE, 0.0F)
			);
			// This confirms the pose really marked the skier as crashed before boarding is tried.
			LiftGameTests.check(helper, SkiData.visual(fallen).crashed(), "not knocked down");

			ride.line().on = true;
			ride.run(300);

			LiftGameTests.check(helper, !aboard(watching) && !aboard(fallen), "boarded");
		});
	}

	/** A seated rider's previous and current positions move along with the chair. */
	@GameTest(m_177046_ = "lift")
	public static void aRidersViewGlidesAlongWithTheChair(GameTestHelper helper) {
		ServerPlayer rider = TestPlayers.join(helper);
		var chair = LiftRegistry.CHAIR.get().m_20615_(helper.m_177100_());
		try {
			Vec3 start = helper.m_177227_(new Vec3(5.5, 8, 10.5));
			var riders = new CompoundTag();
			// The riders tag is keyed by the rider's numeric entity id, written as a string.
			riders.m_128405_(Integer.toString(rider.m_19879_()), 0);
			chair.describe(UUID.randomUUID(), 0, Carrier.CHAIR_2, riders);
			chair.place(grip(start, 0.0), Carrier.CHAIR_2, 0.0);
			helper.m_177100_().m_7967_(chair);

			LiftGameTests.check(helper, rider.m_7998_(chair, true), "could not sit");
			chair.m_7332_(rider);

			// Each tick the chair moves on and the rider is placed with it.
			for (int tick = 1; tick <= 3; tick++) {
				chair.m_146867_();
				// The grip moves 0.2 further along z each tick: 0.2, 0.4 and then 0.6 past start.
				chair.place(grip(start, 0.2 * tick), Carrier.CHAIR_2, 0.0);
				// The rider's old position is saved before the chair moves it. Its z minus its
				// previous z then comes out to one tick's step: 0.4 - 0.2 = 0.2 on tick 2.
				rider.m_146867_();
				chair.m_7332_(rider);
				double glided = rider.m_20189_() - rider.f_19856_;
				LiftGameTests.check(
					helper, Math.abs(glided - 0.2) < 1e-6, "a rider's view glided " + glided
				);
			}
		} finally {
			chair.m_146870_();
			TestPlayers.leave(rider);
		}
		// This is only reached if no check threw. On failure, the finally block still removes the
		// chair and the rider, but the test does not pass.
		helper.m_177412_();
	}

	/** A path spot {@code along} past {@code start}. */
	private static LiftPath.Spot grip(Vec3 start, double along) {
		return new LiftPath.Spot(
			new Point(
				start.f_82479_, start.f_82480_, start.f_82481_ + along
			), 0.0F
		);
	}

	/** A rider goes up, and comes down on the ground clear of the lanes. */
	@GameTest(m_177046_ = "lift")
	public static void carriedToTheTopAndSetDownClear(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			var skis = new ItemStack(SytaLio.SKIS.get());
			player.m_150109_().m_36054_(skis);
			SkiData.clipOn(player, player.m_150109_().m_8020_(0));
			ride.move(player, ride.loadSpot(Way.UP));

			ride.line().on = true;

			// Up and away.
			ride.runUntil(() -> aboard(player), 400, "boarding");
			ride.run(40);
			LiftGameTests.check(
				helper, player.m_20186_() > ride.ground() + 0.5,
				"not lifted: " + player.m_20186_()
			);

			// A fall distance is set so the check further down can show that being set down
			// cleared it.
			player.f_19789_ = 20.0F;
			ride.runUntil(() -> !aboard(player), 600, "unloading");

			Vec3 at = player.m_20182_();
			Vec3 top = ride.station(false);
			LiftGameTests.check(
				helper, flat(at, top.f_82479_, top.f_82481_) <= 6.0,
				"set down at " + at + ", station at " + top
			);

			// On the ground.
			LiftGameTests.check(
				helper, Math.abs(at.f_82480_ - ride.ground()) < 1e-2,
				"not on the ground: " + at.f_82480_
			);

			// ...clear of every lane, with no fall damage pending and the skis on.
			for (double d = 0.0; d < ride.line().path().length(); d += 0.1) {
				var lane = ride.line().path().at(d).point();
				LiftGameTests.check(
					helper, flat(at, lane.x(), lane.z()) > 0.8,
					"set down under a lane at " + d
				);
			}
			LiftGameTests.check(
				helper, player.f_19789_ == 0.0F, "would take fall damage"
			);
			LiftGameTests.check(helper, SkiData.isClipped(player), "skis came off");
			LiftGameTests.check(helper, !ride.seated(player), "seat remembered");

			// Staying there doesn't board again.
			ride.run(100);
			LiftGameTests.check(helper, !aboard(player), "picked up again");
		});
	}

	/** Boarding and getting off work with the stations buried in deep snow. */
	@GameTest(m_177046_ = "lift")
	public static void ridersBoardAndGetOffOnDeepSnow(GameTestHelper helper) {
		ride(helper, ride -> LiftGameTests.buried(helper, () -> {
			var player = ride.rider();
			// The rider starts 3 blocks up, which is the same offset checked against the top
			// station below.
			ride.move(player, ride.loadSpot(Way.UP).m_82520_(0.0, 3.0, 0.0));
			ride.line().on = true;

			ride.runUntil(() -> aboard(player), 600, "boarding");
			ride.runUntil(() -> !aboard(player), 600, "unloading");

			// On the snow at the top station.
			Vec3 at = player.m_20182_();
			Vec3 top = ride.station(false);
			LiftGameTests.check(
				helper, flat(at, top.f_82479_, top.f_82481_) <= 8.0,
				"set down at " + at + ", station at " + top
			);
			// The rider must be set down within 0.2 of 3 blocks above the station floor.
			LiftGameTests.check(
				helper, Math.abs(at.f_82480_ - top.f_82480_ - 3.0) < 0.2,
				"not on the snow: " + (at.f_82480_ - top.f_82480_)
			);

			LiftGameTests.check(
				helper, helper.m_177100_().m_45786_(player), "set down inside something"
			);
		}));
	}

	/** Fills the open space up to y 5 with sloped snow while {@code body} runs. */
	private static void stormed(GameTestHelper helper, Runnable body) {
		var open = new ArrayList<BlockPos>();
		for (int x = 0; x <= 10; x++) {
			for (int z = 0; z <= 47; z++) {
				// Each column fills upward from y 2, but stops at the first block that is not air,
				// so only open space above the floor gets snow. No column goes above y 5.
				for (int y = 2; y <= 5 && helper.m_177232_(new BlockPos(x, y, z)).m_60795_(); y++) {
					open.add(new BlockPos(x, y, z));
				}
			}
		}

		try {
			// Layers are placed from the bottom up. The lowest layer, at y 2, takes a different
			// second argument from the ones above it.
			for (int y = 2; y <= 5; y++) {
				for (BlockPos pos : open) {
					if (pos.m_123342_() == y) {
						helper.m_177252_(pos, SlopeSnowBlock.of(8, y == 2 ? 0 : 8, false));
					}
				}
			}
			body.run();
		} finally {
			// Every filled position goes back to air even if body threw. Blocks that were there
			// before were never recorded, so they are left alone.
			open.forEach(pos -> helper.m_177245_(pos, Blocks.f_50016_));
		}
	}

	/**
	 * Boarding and getting off work on the snow a storm leaves, and the stop
	 * button can still be reached.
	 */
	@GameTest(m_177046_ = "lift")
	public static void ridersBoardAndGetOffAfterAStorm(GameTestHelper helper) {
		LiftGameTests.withLift(helper, site -> stormed(helper, () -> {
			var ride = new Ride(helper, site, site.built(), new ArrayList<>());
			try {
				// The loading spot really is under powder.
				Vec3 load = ride.loadSpot(Way.UP);
				// 3.5 blocks above the loading spot falls inside the snow the storm laid down.
				LiftGameTests.check(helper, helper.m_177100_().m_8055_(
					BlockPos.m_274446_(load.m_82520_(0.0, 3.5, 0.0))
				).m_60713_(SnowRegistry.SLOPED.get()), "no powder at the loading spot");

				var player = ride.rider();
				// The rider starts 4 blocks up, above the top of the snow.
				ride.move(player, load.m_82520_(0.0, 4.0, 0.0));
				ride.line().on = true;

				ride.runUntil(() -> aboard(player), 600, "boarding");
				ride.runUntil(() -> !aboard(player), 600, "unloading");

				// Set down on top of the snow at the top station.
				Vec3 at = player.m_20182_();
				Vec3 top = ride.station(false);
				LiftGameTests.check(
					helper, flat(at, top.f_82479_, top.f_82481_) <= 8.0,
					"set down at " + at + ", station at " + top
				);
				// More than 3.5 above the station means the rider stood on the snow rather than
				// being sunk into it.
				LiftGameTests.check(
					helper, at.f_82480_ - top.f_82480_ > 3.5, "not on the snow: " + (at.f_82480_ - top.f_82480_)
				);
				LiftGameTests.check(
					helper, helper.m_177100_().m_45786_(player),
					"set down inside something"
				);

				// The stop button can still be reached and pressed.
				press(helper, ride, player, site.at(LiftGameTests.Site.BOTTOM_STOP));
				LiftGameTests.check(
					helper, ride.line().stopped, "the stop button did nothing"
				);
			} finally {
				// Riders are made to leave here because this test does not go through ride, which
				// would otherwise clean them up.
				List.copyOf(ride.players).forEach(TestPlayers::leave);
			}
		}));
	}

	/** Has {@code player} use {@code button} from some free spot within reach. */
	private static void press(
		GameTestHelper helper, Ride ride, ServerPlayer player, BlockPos button
	) {
		ServerLevel level = helper.m_177100_();
		// This is the centre of the button's outline shape, in world coordinates, so the aim stays
		// on the button's own bounds.
		Vec3 aim = Vec3.m_82528_(button).m_82549_(
			level.m_8055_(button).m_60808_(level, button).m_83215_().m_82399_()
		);

		// Try spots around the button until one is free and in reach.
		for (int dx = -12; dx <= 12; dx++) {
			for (int dz = -12; dz <= 12; dz++) {
				var spot = new Vec3(aim.f_82479_ + dx * 0.125, button.m_123342_() + 7, aim.f_82481_ + dz * 0.125);
				ride.move(player, spot);
				// Spots where the player would overlap a block are skipped.
				if (!level.m_45786_(player)) continue;

				// Lower the player onto whatever is below.
				while (spot.f_82480_ > button.m_123342_()
					&& level.m_45756_(player, player.m_20191_().m_82386_(0.0, -0.0625, 0.0))
				) {
					ride.move(player, spot = spot.m_82520_(0.0, -0.0625, 0.0));
				}

				Vec3 eyes = player.m_146892_();
				BlockHitResult seen = level.m_45547_(new ClipContext(
					eyes, aim, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player
				));
				// A reach of 4.5 applies, and the ray from the eyes must hit the button block
				// itself, not something in front of it.
				if (eyes.m_82554_(aim) <= 4.5 && seen.m_82425_().equals(button)) {
					// Using the block with an empty main hand.
					player.f_8941_.m_7179_(
						player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, seen
					);
					return;
				}
			}
		}

		// The test fails if no spot in the grid can both see and reach the button.
		helper.m_177284_("nowhere to reach the button from");
	}

	/** Some people board at the top, and arrive at the bottom. */
	@GameTest(m_177046_ = "lift")
	public static void ridesDownFromTheTop(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.move(player, ride.loadSpot(Way.DOWN));
			ride.line().on = true;

			ride.runUntil(() -> aboard(player), 400, "boarding");
			ride.runUntil(() -> !aboard(player), 600, "unloading");

			Vec3 bottom = ride.station(true);
			LiftGameTests.check(
				helper, flat(player.m_20182_(), bottom.f_82479_, bottom.f_82481_) <= 6.0,
				"set down at " + player.m_20182_()
			);

			ride.run(100);
			LiftGameTests.check(helper, !aboard(player), "picked up again");
		});
	}

	/** Villagers ride as well as players. */
	@GameTest(m_177046_ = "lift")
	public static void villagersCanRide(GameTestHelper helper) {
		ride(helper, ride -> {
			var villager = helper.m_177168_(EntityType.f_20492_, 8, 2, 8);
			ride.seat(villager, 0);
			ride.line().on = true;

			ride.runUntil(() -> !aboard(villager), 600, "unloading");

			Vec3 top = ride.station(false);
			LiftGameTests.check(
				helper, flat(villager.m_20182_(), top.f_82479_, top.f_82481_) <= 6.0,
				"set down at " + villager.m_20182_()
			);
			LiftGameTests.check(helper, !ride.seated(villager), "seat remembered");
			villager.m_146870_();
		});
	}

	/** A server shutting down sets everyone but players down. */
	@GameTest(m_177046_ = "lift")
	public static void othersAreSetDownWhenTheServerStops(GameTestHelper helper) {
		ride(helper, ride -> {
			var villager = helper.m_177168_(EntityType.f_20492_, 8, 2, 8);
			var player = ride.rider();
			ride.seat(villager, 0);
			ride.seat(player, 1);

			LiftBoarding.releaseNonPlayers(helper.m_177100_());

			LiftGameTests.check(
				helper, !villager.m_20159_() && !ride.seated(villager),
				"villager left aboard"
			);
			LiftGameTests.check(helper, aboard(player), "player set down");

			villager.m_146870_();
		});
	}

	/** An occupied seat is never doubled up. */
	@GameTest(m_177046_ = "lift")
	public static void aFullChairTakesNoMore(GameTestHelper helper) {
		ride(helper, ride -> {
			ride.seat(ride.rider(), 0);
			ride.seat(ride.rider(), 0);

			// Both seats of the first chair are taken.
			ServerPlayer third = ride.rider();
			LiftGameTests.check(
				helper,
				!LiftBoarding.seat(helper.m_177100_(), ride.line(), 0, third, Way.UP),
				"seated"
			);
			LiftGameTests.check(helper, !aboard(third) && !ride.seated(third), "third aboard");
		});
	}

	/**
	 * A rider who logged off keeps their seat, but holds up neither the chair
	 * nor a change to the towers.
	 */
	@GameTest(m_177046_ = "lift")
	public static void anAbsentRiderBlocksNeitherSeatsNorTowers(GameTestHelper helper) {
		ride(helper, ride -> {
			var gone = ride.rider();
			var stays = ride.rider();
			ride.seat(gone, 0);
			ride.seat(stays, 0);

			// Logging off keeps the seat.
			TestPlayers.leave(gone);
			ride.players().remove(gone);
			// One tick runs with the player away, so the line has seen them gone before the seat
			// is checked.
			ride.tick();
			LiftGameTests.check(helper, ride.seated(gone), "forgot a player who is away");

			// ...yet the chair still takes someone else.
			var next = ride.rider();
			ride.seat(next, 0);

			// With the present riders off, the tower can be resized:
			LiftBoarding.release(helper.m_177100_(), next, ride.station(true));
			LiftBoarding.release(helper.m_177100_(), stays, ride.station(true));

			var tower = (TowerBlockEntity) helper.m_177347_(LiftGameTests.Site.TOWER);
			LiftLinking.resize(helper.m_177100_(), ride.site().builder(), tower, 7);
			LiftGameTests.check(helper, tower.height() == 7, "an absent rider blocked the tower");

			// And their ride counts as having ended.
			var kept = LiftData.of(helper.m_177100_()).riders().get(gone.m_20148_());
			LiftGameTests.check(
				helper, kept != null && kept.endTravel() <= ride.line().clock.travel(),
				"their ride should count as over, since the line changed under it"
			);
			// The absent rider's record is dropped, because it lives in level data that other
			// tests share.
			LiftData.of(helper.m_177100_()).riders().remove(gone.m_20148_());
		});
	}

	/** Crouching does not drop a rider from a moving chair. */
	@GameTest(m_177046_ = "lift")
	public static void crouchingDoesNotLeaveAMovingChair(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.seat(player, 0);
			ride.line().on = true;
			ride.run(20);

			// rideTick is called directly so the crouch is seen at once, without waiting for a
			// lift tick.
			player.m_20260_(true);
			player.m_6083_();
			LiftGameTests.check(helper, aboard(player), "crouch dropped the rider");

			// Holding crouch changes nothing about it either.
			ride.run(40);
			player.m_6083_();
			LiftGameTests.check(helper, aboard(player), "holding crouch dropped the rider");
		});
	}

	/** A rider who wants off a stopped lift says so by holding crouch. */
	@GameTest(m_177046_ = "lift")
	public static void holdingCrouchOnAStoppedLiftGetsOff(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.seat(player, 0);
			ride.line().on = true;
			ride.run(100);
			ride.line().stopped = true;
			// These 30 ticks give the stopped line time to slow to a speed of exactly zero before
			// the crouch.
			ride.run(30);
			LiftGameTests.check(helper, ride.line().clock.speed() == 0.0, "still moving");

			Vec3 aloft = player.m_20182_();
			player.m_20260_(true);

			// Not yet: the crouch has to be held for a while.
			ride.run(19);
			LiftGameTests.check(helper, aboard(player), "off too soon");

			ride.tick();
			LiftGameTests.check(
				helper, !aboard(player) && !ride.seated(player), "still aboard"
			);
			LiftGameTests.check(
				helper, Math.abs(player.m_20186_() - ride.ground()) < 1e-2,
				"not on the ground: " + player.m_20186_()
			);
			LiftGameTests.check(
				helper, flat(player.m_20182_(), aloft.f_82479_, aloft.f_82481_) < 0.5,
				"moved from under the chair"
			);
		});
	}

	/** One going off doesn't throw the other off too. */
	@GameTest(m_177046_ = "lift")
	public static void oneRiderLeavingKeepsTheOther(GameTestHelper helper) {
		ride(helper, ride -> {
			var first = ride.rider();
			var second = ride.rider();
			ride.seat(first, 0);
			ride.seat(second, 0);
			ride.line().on = true;
			ride.run(20);

			Vec3 before = second.m_20182_();
			// The first rider is dismounted directly, without any lift step.
			first.m_8127_();
			ride.run(20);

			LiftGameTests.check(helper, aboard(second) && ride.seated(second), "other rider lost");
			LiftGameTests.check(helper, !ride.seated(first), "seat remembered");

			// The chair keeps moving with the other rider.
			LiftGameTests.check(
				helper, second.m_20182_().m_82554_(before) > 0.5, "chair stopped moving"
			);
		});
	}

	/** A rider teleported off a chair loses the seat and can board again. */
	@GameTest(m_177046_ = "lift")
	public static void teleportedRiderCanBoardAgain(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.seat(player, 0);
			// A teleport away from the chair, with the line still off.
			ride.move(player, ride.loadSpot(Way.UP));
			LiftGameTests.check(helper, !aboard(player), "teleport kept the seat");

			ride.line().on = true;
			ride.tick();
			LiftGameTests.check(helper, !ride.seated(player), "seat remembered");

			ride.runUntil(() -> aboard(player), 400, "boarding again");
		});
	}

	/** Breaking a tower sets its riders down on the ground. */
	@GameTest(m_177046_ = "lift")
	public static void breakingATowerSetsRidersDown(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.seat(player, 0);
			ride.line().on = true;
			ride.run(100);

			helper.m_177245_(LiftGameTests.Site.TOWER, Blocks.f_50016_);
			// Verify is what notices the missing tower and sets riders down.
			LiftManager.verify(helper.m_177100_());

			LiftGameTests.check(
				helper, !aboard(player) && !ride.seated(player), "still aboard"
			);
			LiftGameTests.check(
				helper, Math.abs(player.m_20186_() - ride.ground()) < 1e-2,
				"not on the ground: " + player.m_20186_()
			);
		});
	}

	/** A tower can't change height while someone is riding. */
	@GameTest(m_177046_ = "lift")
	public static void towerCannotBeRaisedWithRiders(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.seat(player, 0);

			var tower = (TowerBlockEntity) helper.m_177347_(LiftGameTests.Site.TOWER);
			Component said = LiftLinking.resize(helper.m_177100_(), ride.site().builder(), tower, 7);
			LiftGameTests.check(
				helper, LiftGameTests.key(said).equals("message.sytalio.lift.riders_aboard"),
				"said " + LiftGameTests.key(said)
			);
			// The tower starts at height 6. Index 1 in the line's heights is checked to be
			// unchanged too.
			LiftGameTests.check(
				helper, tower.height() == 6 && ride.line().heights().get(1) == 6,
				"raised"
			);

			// Once the rider is off, it can.
			LiftBoarding.release(helper.m_177100_(), player, ride.station(true));
			LiftLinking.resize(helper.m_177100_(), ride.site().builder(), tower, 7);
			LiftGameTests.check(helper, tower.height() == 7, "still refused");
		});
	}

	/** Only carriers with someone aboard exist as entities. */
	@GameTest(m_177046_ = "lift")
	public static void emptyCarriersHaveNoEntities(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.seat(player, 0);

			AABB around = new AABB(
				ride.site().at(LiftGameTests.Site.BOTTOM), ride.site().at(LiftGameTests.Site.TOP)
			).m_82377_(8.0, 12.0, 8.0);
			LiftGameTests.check(
				helper, helper.m_177100_().m_45976_(ChairEntity.class, around).size() == 1,
				"no chair for the rider"
			);

			ride.line().on = true;
			ride.run(400);

			LiftGameTests.check(helper, !aboard(player), "never got off");
			LiftGameTests.check(
				helper, helper.m_177100_().m_45976_(ChairEntity.class, around).isEmpty(),
				"empty chairs remain"
			);
		});
	}

	/** Riding with skis on doesn't wear them. */
	@GameTest(m_177046_ = "lift")
	public static void ridingDoesNotWearSkis(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			player.m_150109_().m_36054_(new ItemStack(SytaLio.SKIS.get()));
			SkiData.clipOn(player, player.m_150109_().m_8020_(0));
			ride.seat(player, 0);
			ride.line().on = true;

			for (int i = 0; i < 100; i++) {
				ride.tick();
				// The ski tick handler runs after every lift tick, so any wear from riding would
				// build up.
				SkiEvents.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
			}

			LiftGameTests.check(helper, aboard(player), "got off");
			LiftGameTests.check(helper, player.m_150109_().m_8020_(0).m_41773_() == 0, "worn");
		});
	}

	/** A rider who logs off mid-ride comes back to the same seat. */
	@GameTest(m_177046_ = "lift")
	public static void rejoinsTheSameSeat(GameTestHelper helper) {
		ride(helper, ride -> {
			var beside = ride.rider();
			var leaver = ride.rider();
			ride.seat(beside, 0);
			ride.seat(leaver, 0);
			ride.line().on = true;
			ride.run(40);

			LiftData.Seat left = LiftData.of(helper.m_177100_()).riders().get(leaver.m_20148_());
			UUID id = ride.quit(leaver);
			// Logging off mid-ride puts the player on the ground, not hanging in the air.
			LiftGameTests.check(helper, ride.onGround(leaver), "left hanging at " + leaver.m_20186_());
			LiftGameTests.check(helper, !leaver.m_20159_(), "left aboard");

			// The neighbour is released, so only the absent rider still holds chair 0.
			LiftBoarding.release(helper.m_177100_(), beside, ride.station(true));
			ride.run(20);

			var back = ride.rejoin(id);
			LiftGameTests.check(helper, aboard(back), "not back on the chair");
			LiftGameTests.check(
				helper, left.equals(LiftData.of(helper.m_177100_()).riders().get(id)),
				"different seat " + LiftData.of(helper.m_177100_()).riders().get(id)
			);
			LiftGameTests.check(
				helper, back.m_20186_() > ride.ground() + 0.5, "not aloft: " + back.m_20186_()
			);

			ride.runUntil(() -> !aboard(back), 600, "unloading");
			Vec3 top = ride.station(false);
			LiftGameTests.check(
				helper, flat(back.m_20182_(), top.f_82479_, top.f_82481_) <= 6.0,
				"set down at " + back.m_20182_()
			);
		});
	}

	/** A rider away until their trip is over comes back at the top station. */
	@GameTest(m_177046_ = "lift")
	public static void rejoinAfterTheTripEndsAtTheTop(GameTestHelper helper) {
		ride(helper, ride -> {
			var leaver = ride.rider();
			ride.seat(leaver, 0);
			ride.line().on = true;
			ride.run(40);

			UUID id = ride.quit(leaver);
			// 600 ticks is long enough for the trip to end while the player is away.
			ride.run(600);
			LiftGameTests.check(helper, ride.seated(leaver), "seat forgotten while away");

			var back = ride.rejoin(id);
			Vec3 top = ride.station(false);
			LiftGameTests.check(helper, !aboard(back) && !ride.seated(back), "still riding");
			LiftGameTests.check(
				helper, flat(back.m_20182_(), top.f_82479_, top.f_82481_) <= 6.0 && ride.onGround(back),
				"put at " + back.m_20182_()
			);
			LiftGameTests.check(helper, back.f_19789_ == 0.0F, "would take fall damage");
		});
	}

	/** A rider whose seat was taken while away is put at the nearest station. */
	@GameTest(m_177046_ = "lift")
	public static void takenSeatGoesToTheNearestStation(GameTestHelper helper) {
		ride(helper, ride -> {
			var leaver = ride.rider();
			ride.seat(leaver, 0);
			ride.line().on = true;
			ride.run(20);

			UUID id = ride.quit(leaver);
			var taker = ride.rider();
			ride.seat(taker, 0);

			var back = ride.rejoin(id);
			Vec3 bottom = ride.station(true);
			LiftGameTests.check(helper, !aboard(back) && !ride.seated(back), "shares a seat");
			LiftGameTests.check(helper, aboard(taker), "took the seat back");
			LiftGameTests.check(
				helper,
				flat(back.m_20182_(), bottom.f_82479_, bottom.f_82481_) <= 6.0 && ride.onGround(back),
				"put at " + back.m_20182_()
			);
		});
	}

	/** A rider whose line was dismantled while away comes back on the ground. */
	@GameTest(m_177046_ = "lift")
	public static void removedLinePutsRiderOnTheGround(GameTestHelper helper) {
		ride(helper, ride -> {
			var leaver = ride.rider();
			ride.seat(leaver, 0);
			ride.line().on = true;
			ride.run(100);

			UUID id = ride.quit(leaver);
			LiftLinking.dismantle(helper.m_177100_(), ride.line());

			var back = ride.rejoin(id);
			LiftGameTests.check(helper, !aboard(back) && !ride.seated(back), "riding a lift that is gone");
			LiftGameTests.check(
				helper, ride.onGround(back) && back.f_19789_ == 0.0F,
				"put at " + back.m_20182_()
			);
		});
	}

	/** A remembered seat is taken up on joining, even with no logout before. */
	@GameTest(m_177046_ = "lift")
	public static void rejoinWithoutALogoutStillSeats(GameTestHelper helper) {
		ride(helper, ride -> {
			UUID id = UUID.randomUUID();
			LiftData.of(helper.m_177100_()).riders().put(
				id,
				new LiftData.Seat(ride.line().id(), 0, 1, Way.UP, ride.line().clock.travel() + 30.0, true)
			);

			var back = ride.rejoin(id);
			LiftGameTests.check(helper, aboard(back) && ride.seated(back), "not seated");
		});
	}

	/** A rider who dies loses the seat. */
	@GameTest(m_177046_ = "lift")
	public static void deadRidersAreForgotten(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.seat(player, 0);
			player.m_6074_();
			LiftGameTests.check(helper, !ride.seated(player), "a dead rider keeps a seat");
		});
	}

	/** A rider who changes dimension loses the seat. */
	@GameTest(m_177046_ = "lift")
	public static void changingDimensionForgetsTheSeat(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.seat(player, 0);
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(
				player, helper.m_177100_().m_46472_(), Level.f_46429_
			));
			LiftGameTests.check(helper, !ride.seated(player), "seat remembered");
		});
	}

	/** Players' seats are saved; other riders' are not. */
	@GameTest(m_177046_ = "lift")
	public static void seatsSurviveSaving(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			var villager = helper.m_177168_(EntityType.f_20492_, 8, 2, 8);
			ride.seat(player, 0);
			ride.seat(villager, 0);

			LiftData data = LiftData.of(helper.m_177100_());
			// The copy is a round trip through the saved tag.
			LiftData copy = LiftData.load(data.m_7176_(new CompoundTag()));
			LiftGameTests.check(
				helper,
				data.riders().get(player.m_20148_()).equals(copy.riders().get(player.m_20148_())),
				"loaded " + copy.riders().get(player.m_20148_())
			);
			LiftGameTests.check(
				helper, !copy.riders().containsKey(villager.m_20148_()), "saved a villager's seat"
			);

			LiftBoarding.release(helper.m_177100_(), villager, ride.station(true));
			villager.m_146870_();
		});
	}

	/** Where riders get off at the top. */
	private static final BlockPos TOP_EXIT = new BlockPos(1, 2, 40);

	private static void refusedForExit(GameTestHelper helper, LiftGameTests.Site site, String why) {
		var result = site.link();
		LiftGameTests.check(helper, result.line() == null, "linked despite " + why);
		LiftGameTests.check(
			helper, LiftGameTests.key(result.refusal()).equals("message.sytalio.lift.no_room"),
			"wanted no_room for " + why + ", got " + LiftGameTests.key(result.refusal())
		);
	}

	/** A lift with nowhere to get off at the top is refused. */
	@GameTest(m_177046_ = "lift")
	public static void refusesALiftWithNowhereToGetOff(GameTestHelper helper) {
		LiftGameTests.withLift(helper, site -> {
			// A wall where riders would get off.
			helper.m_177245_(TOP_EXIT, Blocks.f_50069_);
			helper.m_177245_(TOP_EXIT.m_7494_(), Blocks.f_50069_);
			refusedForExit(helper, site, "a wall");
			// Clearing only the lower block leaves stone at head height.
			helper.m_177245_(TOP_EXIT, Blocks.f_50016_);

			// No headroom.
			refusedForExit(helper, site, "no headroom");
			helper.m_177245_(TOP_EXIT.m_7494_(), Blocks.f_50016_);

			// Lava underfoot.
			helper.m_177245_(TOP_EXIT.m_7495_(), Blocks.f_49991_);
			refusedForExit(helper, site, "lava");
			helper.m_177245_(TOP_EXIT.m_7495_(), Blocks.f_50069_);

			// With the exit restored, the lift must link.
			site.built();
		});
	}

	/** Riders arriving where blocks have since been placed are put somewhere they fit. */
	@GameTest(m_177046_ = "lift")
	public static void arrivingRidersAreNotPutInsideBlocks(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.seat(player, 0);

			// Three stone blocks stacked on the exit fill it completely.
			helper.m_177245_(TOP_EXIT, Blocks.f_50069_);
			helper.m_177245_(TOP_EXIT.m_7494_(), Blocks.f_50069_);
			helper.m_177245_(TOP_EXIT.m_6630_(2), Blocks.f_50069_);
			ride.line().on = true;

			ride.runUntil(() -> !aboard(player), 600, "unloading");

			LiftGameTests.check(
				helper, helper.m_177100_().m_45756_(player, player.m_20191_().m_82406_(0.001)),
				"put inside a block at " + player.m_20182_()
			);
			Vec3 top = ride.station(false);
			LiftGameTests.check(
				helper, flat(player.m_20182_(), top.f_82479_, top.f_82481_) <= 8.0,
				"put far away at " + player.m_20182_()
			);
		});
	}

	private static void dropOnto(
		GameTestHelper helper, Block ground, boolean skis, BiConsumer<Ride, ServerPlayer> then
	) {
		ride(helper, ride -> {
			var player = ride.rider();
			if (skis) {
				player.m_150109_().m_36054_(new ItemStack(SytaLio.SKIS.get()));
				SkiData.clipOn(player, player.m_150109_().m_8020_(0));
			}
			ride.seat(player, 0);
			ride.line().on = true;
			ride.run(100);

			// New ground put under the rider, then the line taken away:
			var under = BlockPos.m_274561_(
				player.m_20185_(), ride.ground() - 1.0, player.m_20189_()
			);
			var patch = BlockPos.m_121990_(
				under.m_7918_(-1, 0, -1), under.m_7918_(1, 0, 1)
			).map(BlockPos::m_7949_).toList();
			patch.forEach(pos -> {
				// Stone goes under each patch block so the new ground has something below it. Flag
				// 2 updates clients without notifying neighbours.
				helper.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
				helper.m_177100_().m_7731_(pos, ground.m_49966_(), 2);
			});

			try {
				LiftLinking.dismantle(helper.m_177100_(), ride.line());
				then.accept(ride, player);
			} finally {
				// The patch is put back as stone, whatever was there before.
				patch.forEach(pos -> helper.m_177100_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 2));
			}
		});
	}

	/** Checks that {@code player} is on the ground near one of the stations. */
	private static void nearAStation(GameTestHelper helper, Ride ride, ServerPlayer player) {
		Vec3 bottom = ride.station(true);
		Vec3 top = ride.station(false);
		LiftGameTests.check(
			helper, Math.min(
				flat(player.m_20182_(), bottom.f_82479_, bottom.f_82481_),
				flat(player.m_20182_(), top.f_82479_, top.f_82481_)
			) <= 6.0,
			"not at a station: " + player.m_20182_()
		);
		LiftGameTests.check(
			helper, ride.onGround(player), "not on the ground: " + player.m_20186_()
		);
	}

	/** Nobody is set down in lava. */
	@GameTest(m_177046_ = "lift")
	public static void nobodyIsSetDownInLava(GameTestHelper helper) {
		dropOnto(helper, Blocks.f_49991_, false, (ride, player) -> nearAStation(helper, ride, player));
	}

	/** Walkers are not put in powder snow. */
	@GameTest(m_177046_ = "lift")
	public static void walkersAreNotSetDownInPowderSnow(GameTestHelper helper) {
		dropOnto(helper, Blocks.f_152499_, false, (ride, player) -> nearAStation(helper, ride, player));
	}

	/** Skiers are set down on top of powder snow. */
	@GameTest(m_177046_ = "lift")
	public static void skiersAreSetDownOnTopOfPowderSnow(GameTestHelper helper) {
		dropOnto(
			helper, Blocks.f_152499_, true,
			(ride, player) -> LiftGameTests.check(
				helper, ride.onGround(player), "not on top: " + player.m_20186_()
			)
		);
	}

	/** Riders over water are set down at its surface. */
	@GameTest(m_177046_ = "lift")
	public static void ridersOverWaterAreSetDownOnItsSurface(GameTestHelper helper) {
		dropOnto(
			helper, Blocks.f_49990_, false,
			(ride, player) -> LiftGameTests.check(
				helper, player.m_20186_() > ride.ground() - 0.3 && player.m_20186_() <= ride.ground(),
				"not at the surface: " + player.m_20186_()
			)
		);
	}

	/** A rider whose chair is removed is put on the ground unhurt. */
	@GameTest(m_177046_ = "lift")
	public static void aRiderWhoseChairIsRemovedIsSetDownUnhurt(GameTestHelper helper) {
		ride(helper, ride -> {
			var player = ride.rider();
			ride.seat(player, 0);
			ride.line().on = true;
			ride.run(100);

			// Only the chair entity is killed. The line itself keeps running.
			player.m_20202_().m_6074_();
			// A fall distance is set so the check can show that setting the rider down cleared it.
			player.f_19789_ = 10.0F;

			ride.tick();

			// A single tick must be enough to put the rider on the ground.
			LiftGameTests.check(
				helper, ride.onGround(player) && player.f_19789_ == 0.0F,
				"left to fall from " + player.m_20186_()
			);
			LiftGameTests.check(helper, !ride.seated(player), "seat remembered");
		});
	}
}
