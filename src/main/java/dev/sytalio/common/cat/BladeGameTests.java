/*
 * Exercises the snowcat's blade and bin by building lanes of layered snow in a game-test
 * structure, putting a player aboard a cat, and driving it tick by tick. The helpers near the top
 * do the driving. `board` parks a cat and seats the player, and `stand` rests the cat on the
 * surface. `drive` predicts each move with `CatPhysics`, has `CatDriving.accept` take it as a
 * drive packet, and then ticks the cat so its own snow work runs. Most tests snapshot `everySnow`
 * before driving and call `kept` afterwards, so the ground plus the bin must hold the same number
 * of eighths. `refusing` adds a Forge listener only for the length of one body, so place events
 * can be cancelled for that stretch and allowed again after it.
 */
package dev.sytalio.common.cat;

import static dev.sytalio.common.cat.SnowcatGameTests.check;

import com.mojang.logging.LogUtils;

import dev.sytalio.cat.BladeSetting;
import dev.sytalio.cat.CatControl;
import dev.sytalio.cat.CatInput;
import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatRest;
import dev.sytalio.cat.CatState;
import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.common.snow.SnowStacks;
import dev.sytalio.net.cat.CatControlPacket;
import dev.sytalio.net.cat.CatDrivePacket;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the snowcat's blade: cutting, pushing and loading snow, and pouring it back out of
 * the bin.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class BladeGameTests {
    /** How far along the lane the cat has been pushed, in blocks from the structure origin. */
    static double along(GameTestHelper helper, SnowcatEntity cat) {
        // Subtracts the origin's third coordinate, as `m_177227_` maps the zero vector, from the
        // cat's matching coordinate. A cat parked at 6.5 therefore reads 6.5 however far the
        // structure sits from the world origin.
        return cat.m_20189_() - helper.m_177227_(Vec3.f_82478_).f_82481_;
    }

    /**
     * Shorthand used by most tests for a COMPACT cat. The type-taking overload below is reachable
     * from other test classes.
     */
    private static SnowcatEntity board(GameTestHelper helper, ServerPlayer player, double z,
            BladeSetting blade) {
        return board(helper, CatRegistry.COMPACT.get(), player, z, blade);
    }

    /** Parks a cat of the given type in the middle lane and puts the player aboard with the blade set. */
    static SnowcatEntity board(GameTestHelper helper, EntityType<SnowcatEntity> type, ServerPlayer player,
            double z, BladeSetting blade) {
        // x 5.5 is the centre of the 0..10 width the tests scan, so the cat straddles the middle
        // lane at x 5 with the cells at x 4 and 6 on either side.
        SnowcatEntity cat = GroomingGameTests.parked(helper, type, 5.5, z);
        // A failed boarding ends the test here, before any blade is set or snow is measured.
        check(helper, player.m_20329_(cat), "could not board");
        // The blade is set only after boarding succeeds. Callers that re-board a cat must set it
        // again, as `asksForProtectedSnowOnlyNowAndThen` does.
        cat.setBlade(blade);
        return cat;
    }

    /** Drives for {@code ticks} without tipping, a packet a tick as the driver would send one. */
    static void hold(GameTestHelper helper, SnowcatEntity cat, ServerPlayer player, int way,
            int ticks) {
        // Tipping stays off, so the bin is never asked to pour while holding.
        drive(helper, cat, player, way, false, ticks);
    }

    /**
     * Drives for {@code ticks}. Each packet is built from the cat's current state, stepped by the
     * same physics the driver runs, and must be accepted.
     */
    static void drive(GameTestHelper helper, SnowcatEntity cat, ServerPlayer player, int way,
            boolean tip, int ticks) {
        for (int tick = 0; tick < ticks; ++tick) {
            CatState now = cat.state();
            // A jammed cat pushing forward is predicted to stand still, so the position sent
            // matches where the server keeps it. The packet still carries the raw `way`, so the
            // forward intent reaches the cat either way.
            double forward = way > 0 && cat.jammed() ? 0.0 : way;
            // Backing uses the size's reverse speed and anything else uses its forward speed. With
            // `way` 0 the product below is still zero, so the choice does not matter there.
            double speed = forward >= 0.0 ? cat.size().speed() : cat.size().reverse();
            // The step begins from the current position, yaw and fall, but the fifth slot is
            // replaced by `forward * speed`. The prediction therefore always assumes full speed in
            // the chosen direction rather than whatever that slot held before.
            CatState next = CatPhysics.step(new CatLand(helper.m_177100_(), cat), cat.size(),
                    new CatState(now.x(), now.y(), now.z(), now.yaw(), forward * speed, now.fall()),
                    new CatInput(forward, 0.0));
            // `accept` must return true on every tick. The message prints both states, so a
            // refused step shows exactly which predicted move the server rejected.
            check(helper, CatDriving.accept(player, new CatDrivePacket(cat.m_19879_(), next.x(),
                            next.y(), next.z(), next.yaw(), way, tip)),
                    "refused " + next + " from " + now);
            // The cat is ticked once per accepted packet, and that tick is where the blade or bin
            // acts on the ground around the new position.
            cat.m_8119_();
        }
    }

    /** Drives forward until the cat is {@code z} blocks along the lane, giving up after 90 ticks. */
    static void driveTo(GameTestHelper helper, SnowcatEntity cat, ServerPlayer player, double z) {
        // Each pass is one tick of `hold`, and the loop ends as soon as the target is reached or
        // after 90 ticks. Going from 6.5 to 22, for example, needs 15.5 blocks inside 90 ticks.
        for (int tick = 0; tick < 90 && along(helper, cat) < z; ++tick) {
            hold(helper, cat, player, 1, 1);
        }

        // On a miss, the message lists the depths from four blocks behind to eight ahead of the
        // truncated position, together with the jammed flag.
        check(helper, along(helper, cat) >= z,
                "stopped at " + along(helper, cat) + " jammed " + cat.jammed() + ", "
                        + lane(helper, (int) along(helper, cat) - 4, (int) along(helper, cat) + 8));
    }

    /** Sets the cat down on the surface at the given spot, facing {@code yaw}. */
    static void stand(GameTestHelper helper, SnowcatEntity cat, double x, double y, double z,
            float yaw) {
        // The spot is given in structure coordinates and mapped through `m_177227_` into the
        // coordinates used by `CatPhysics` and `moveCat`.
        Vec3 at = helper.m_177227_(new Vec3(x, y, z));
        // The requested y only feeds the search in `CatPhysics.rest`. The height the cat ends up
        // at comes from the returned rest, so callers pass a y near or above the expected surface.
        CatRest rest = CatPhysics.rest(new CatLand(helper.m_177100_(), cat), cat.size(),
                at.f_82479_, at.f_82480_, at.f_82481_, yaw);
        // x and z are kept as given, and yaw is applied together with the rested height in one
        // `moveCat` call.
        cat.moveCat(at.f_82479_, rest.height(), at.f_82481_, yaw);
    }

    @GameTest(m_177046_ = "lift")
    public static void pushesOnWhenNotLinedUpWithTheBlocks(GameTestHelper helper) {
        GroomingGameTests.player(helper, player -> {
            // Two passes start off the block centre of 5.5, at 5.3 and then 5.0, so the blade
            // meets the cells misaligned. Each pass must still reach z 22.
            for (double x : new double[] { 5.3, 5.0 }) {
                // The player is released before each pass, and the strip is re-laid, so the second
                // pass starts on fresh rough snow with a new cat.
                player.m_8127_();
                GroomingGameTests.strip(helper, 0, 10, 2, 31, (bx, bz) -> 10 + GroomingGameTests.ROUGH.applyAsInt(bx, bz));
                SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.LEVEL);
                stand(helper, cat, x, 4.0, 6.5, 0f);
                // The snapshot is taken after `stand`, so any settling the rest causes is not
                // counted as snow lost or gained.
                int snow = everySnow(helper, cat);
                driveTo(helper, cat, player, 22.0);
                kept(helper, cat, snow);
            }
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void pushesOnAcrossTheBlocks(GameTestHelper helper) {
        GroomingGameTests.player(helper, player -> {
            GroomingGameTests.strip(helper, 0, 10, 0, 31, (bx, bz) -> 10 + GroomingGameTests.ROUGH.applyAsInt(bx, bz));
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.LEVEL);
            // Facing -45 degrees from x 2.6, the cat runs diagonally across the block grid instead
            // of along the lane.
            stand(helper, cat, 2.6, 4.0, 6.5, -45f);
            int snow = everySnow(helper, cat);
            Vec3 from = cat.m_20182_();
            hold(helper, cat, player, 1, 20);
            // Straight-line distance in the horizontal plane, since the diagonal path does not map
            // onto `along`. Twenty ticks must cover more than six blocks.
            double gone = Math.hypot(cat.m_20185_() - from.f_82479_, cat.m_20189_() - from.f_82481_);
            check(helper, gone > 6.0, "only " + gone + " blocks, jammed " + cat.jammed());
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void loweredHalfCarriesOnOverOpenSnow(GameTestHelper helper) {
        // Sixteen eighths, two blocks of even snow over z 2..43, gives the lowered blade open snow
        // for the whole run to z 28.
        GroomingGameTests.strip(helper, 0, 10, 2, 43, (x, z) -> 16);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 28.0);
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void loweredHalfCarriesOnThroughDeepRoughSnow(GameTestHelper helper) {
        // Depth is 10 eighths plus the rough offset per cell, so the cat is stood at y 6.0 to rest
        // on top of the deeper pack.
        GroomingGameTests.strip(helper, 0, 10, 2, 43, (x, z) -> 10 + GroomingGameTests.ROUGH.applyAsInt(x, z));
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            stand(helper, cat, 5.5, 6.0, 6.5, 0f);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 26.0);
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void backingOffFreesACatThatDugItselfIn(GameTestHelper helper) {
        // Forty eighths, five blocks, is deep enough that the lowered blade is expected to dig the
        // cat in.
        GroomingGameTests.strip(helper, 0, 10, 2, 31, (x, z) -> 40);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            stand(helper, cat, 5.5, 7.0, 6.5, 0f);
            int snow = everySnow(helper, cat);
            // Drives forward one tick at a time until the cat reports jammed, for at most 90
            // ticks.
            for (int tick = 0; tick < 90 && !cat.jammed(); ++tick) {
                hold(helper, cat, player, 1, 1);
            }

            check(helper, cat.jammed(), "never jammed, at " + along(helper, cat));
            double stuck = along(helper, cat);
            // Twenty ticks in reverse must take the cat back more than two blocks and clear the
            // jammed flag.
            hold(helper, cat, player, -1, 20);
            check(helper, along(helper, cat) < stuck - 2.0 && !cat.jammed(),
                    "still at " + along(helper, cat) + " from " + stuck + " jammed " + cat.jammed() + ", "
                            + lane(helper, 6, 24));
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aCatBuriedInSnowDoesNotSink(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        GroomingGameTests.player(helper, player -> {
            // The blade is raised, so the drive itself moves no snow and only the buried block box
            // is in play.
            SnowcatEntity cat = board(helper, player, 12.5, BladeSetting.RAISED);
            double start = cat.m_20186_();
            // Fills x 2..8, z 8..17 and y 2..4 with `Blocks.f_50127_` around the cat's spot at z
            // 12.5, so the cat starts inside the filled box.
            for (int x = 2; x <= 8; ++x) {
                for (int z = 8; z <= 17; ++z) {
                    for (int y = 2; y <= 4; ++y) {
                        helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50127_);
                    }
                }
            }

            for (int tick = 0; tick < 30; ++tick) {
                hold(helper, cat, player, 1, 1);
                // Checked on every tick, not only at the end. A dip of more than 1e-6 below the
                // starting height fails at once.
                check(helper, cat.m_20186_() >= start - 1.0E-6,
                        "driven down to " + (cat.m_20186_() - start));
            }

            // After 30 ticks the cat must have climbed more than a full block above where it
            // started.
            check(helper, cat.m_20186_() > start + 1.0,
                    "still in the snow, up " + (cat.m_20186_() - start));
            player.m_8127_();

            // With the player released, the cat is ticked alone and must never fall below its
            // start, this time with no tolerance.
            for (int tick = 0; tick < 30; ++tick) {
                cat.m_8119_();
                check(helper, cat.m_20186_() >= start,
                        "left to sink to " + (cat.m_20186_() - start));
            }

        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void loadsASingleLayerOfSnow(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);

        // A single block of `Blocks.f_50125_` per cell at y 2 across the five cells x 3..7, the
        // whole lane length.
        for (int x = 3; x <= 7; ++x) {
            for (int z = 2; z <= 31; ++z) {
                helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_50125_);
            }
        }

        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            // Loading is turned on before the snapshot, so the bin's intake is compared with the
            // ground that lost it.
            cat.setLoading(true);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 20.0);
            // Over roughly 13.5 blocks of travel, from 6.5 to 20, the bin must have taken at least
            // 20 eighths.
            check(helper, cat.bin() >= 20, "the bin took " + cat.bin());
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void worksSnowDeeperThanEightBlocks(GameTestHelper helper) {
        // Fifty-six eighths from the strip fill seven blocks. The loop then stacks four full
        // eight-layer blocks at y 9..12, for 88.
        GroomingGameTests.strip(helper, 3, 7, 2, 31, (x, z) -> 56);

        for (int x = 3; x <= 7; ++x) {
            for (int z = 2; z <= 31; ++z) {
                for (int y = 9; y <= 12; ++y) {
                    helper.m_177252_(new BlockPos(x, y, z), SlopeSnowBlock.of(8, 0, false));
                }

                // Only z 14 gets a six-layer top at y 13, giving 94 there. Every other cell has
                // `Blocks.f_50016_.m_49966_()` placed at y 13.
                helper.m_177252_(new BlockPos(x, 13, z), z == 14 ? SlopeSnowBlock.of(6, 0, false) : Blocks.f_50016_.m_49966_());
            }
        }

        GroomingGameTests.player(helper, player -> {
            // Confirms the layout before driving: 56 + 32 = 88 at z 12 and 88 + 6 = 94 at the z 14
            // hump.
            check(helper,
                    GroomingGameTests.depth(helper, 5, 12) == 88 && GroomingGameTests.depth(helper, 5, 14) == 94,
                    "laid wrong, " + lane(helper, 10, 18));
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.LEVEL);
            stand(helper, cat, 5.5, 13.0, 6.5, 0f);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 20.0);
            // The six-eighth hump must be cut to at most 90, within two eighths of the 88 around
            // it.
            check(helper, GroomingGameTests.depth(helper, 5, 14) <= 90,
                    "the hump stands, " + lane(helper, 10, 22));
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void asksForProtectedSnowOnlyNowAndThen(GameTestHelper helper) {
        GroomingGameTests.strip(helper, 3, 7, 2, 31, (x, z) -> 16);
        // Only the first coordinate of the mapped position is kept. Every place event sharing that
        // coordinate counts as claimed, not just the one block.
        int claimed = helper.m_177449_(new BlockPos(4, 2, 14)).m_123341_();
        // Counts how often each claimed position is asked about, so repeated asks for one block
        // can be detected.
        Map<BlockPos, Integer> asked = new HashMap<>();

        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            refusing(BlockEvent.EntityPlaceEvent.class, event -> {
                // Multi-place events pass untouched. Only single place events inside the claimed
                // slice are cancelled.
                boolean theirs = !(event instanceof BlockEvent.EntityMultiPlaceEvent)
                        && event.getPos().m_123341_() == claimed;

                if (theirs) {
                    // Counts are keyed by `event.getPos().m_7949_()` and summed on repeats.
                    asked.merge(event.getPos().m_7949_(), 1, Integer::sum);
                }

                return theirs;
            }, () -> hold(helper, cat, player, 1, 60));
            check(helper, !asked.isEmpty(), "never asked");
            // `Collections.max` throws on an empty map, which is why the check just above must run
            // first.
            int most = Collections.max(asked.values()).intValue();
            // Sixty ticks of driving may ask about each claimed block only once.
            check(helper, most == 1, "asked " + most + " times about one block");
            // By now `refusing` has removed its listener. The cat is boarded again, the blade
            // reset and the cat stood back at the start, so the same drive must now change the
            // snow.
            player.m_8127_();
            check(helper, player.m_20329_(cat), "could not board again");
            cat.setBlade(BladeSetting.DOWN_HALF);
            stand(helper, cat, 5.5, 4.0, 6.5, 0f);
            Map<BlockPos, BlockState> before = GroomingGameTests.everything(helper);
            hold(helper, cat, player, 1, 40);
            check(helper, !GroomingGameTests.everything(helper).equals(before),
                    "nothing moved once the claim was gone");
        });
        SnowcatGameTests.done(helper);
    }

    /** The snow on the ground and in the bin together. */
    static int everySnow(GameTestHelper helper, SnowcatEntity cat) {
        // Both terms are in eighths, so one number covers snow on the ground and snow aboard.
        return GroomingGameTests.total(helper) + cat.bin();
    }

    /** Checks that no snow was added or lost since {@code before}, counting what is in the bin. */
    static void kept(GameTestHelper helper, SnowcatEntity cat, int before) {
        // `everySnow` runs again for the message, which is built even when the check passes.
        check(helper, everySnow(helper, cat) == before, "snow went from " + before
                + " to " + everySnow(helper, cat));
    }

    /** Lists the depths down the middle lane, for failure messages. */
    static String lane(GameTestHelper helper, int from, int to) {
        // Depths at x 5 for each z from `from` to `to` inclusive. If `from` exceeds `to`, only the
        // header is returned.
        StringBuilder found = new StringBuilder("middle lane from z " + from + ":");

        for (int z = from; z <= to; ++z) {
            found.append(' ').append(GroomingGameTests.depth(helper, 5, z));
        }

        return found.toString();
    }

    /**
     * Cancels the events of the given kind that match while the body runs, then takes the listener
     * off the bus again.
     */
    private static <T extends Event> void refusing(Class<T> kind,
            Predicate<T> which, Runnable body) {
        // Events the predicate rejects are left as they are, and only matching ones are cancelled.
        Consumer<T> claim = event -> {
            if (which.test(event)) {
                event.setCanceled(true);
            }
        };
        // Registered at normal priority with `receiveCanceled` false, so events already cancelled
        // by other listeners never reach the predicate.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, kind, claim);

        // The listener is removed in `finally`, so a failing check inside the body cannot leave it
        // cancelling events for later tests.
        try {
            body.run();
        } finally {
            // Unregisters the same consumer instance that was added.
            MinecraftForge.EVENT_BUS.unregister(claim);
        }
    }

    @GameTest(m_177046_ = "lift")
    public static void levelShavesAHumpAndFillsAHollow(GameTestHelper helper) {
        // Eight eighths everywhere, except a 14-deep hump at z 14 and a 4-deep hollow at z 20.
        GroomingGameTests.strip(helper, 3, 7, 2, 31, (x, z) -> z == 14 ? 14 : z == 20 ? 4 : 8);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.LEVEL);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 26.0);
            // Rechecked after `driveTo` so the failure message shows depths from z 10 to 30.
            check(helper, along(helper, cat) >= 26.0,
                    "stopped at " + along(helper, cat) + ", " + lane(helper, 10, 30));

            // Across the three middle cells for z 12..24, each depth must sit within two of 8. The
            // hump is cut at least to 10 and the hollow filled at least to 6.
            for (int x = 4; x <= 6; ++x) {
                for (int z = 12; z <= 24; ++z) {
                    check(helper, Math.abs(GroomingGameTests.depth(helper, x, z) - 8) <= 2,
                            "depth " + GroomingGameTests.depth(helper, x, z) + " at " + x + "," + z
                                    + ", " + lane(helper, 10, 30));
                }
            }

            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void levelOverEvenSnowChangesNothing(GameTestHelper helper) {
        GroomingGameTests.player(helper, player -> {
            // The first of three runs: a flat six-eighth strip across x 1..9 that the level blade
            // must leave exactly as it was.
            GroomingGameTests.strip(helper, 1, 9, 2, 31, (x, z) -> 6);
            SnowcatEntity flat = board(helper, player, 6.5, BladeSetting.LEVEL);
            Map<BlockPos, BlockState> before = GroomingGameTests.everything(helper);
            driveTo(helper, flat, player, 20.0);
            check(helper, GroomingGameTests.everything(helper).equals(before), "changed flat snow");
            player.m_8127_();
            // The second run is an even slope of 2 * (z - 1) eighths, rising from 2 at z 2 to 52
            // at z 27, two eighths per block.
            GroomingGameTests.strip(helper, 1, 9, 2, 27, (x, z) -> 2 * (z - 1));

            // Each run boards a new cat after the player is released from the previous one.
            SnowcatEntity climbing = board(helper, player, 6.5, BladeSetting.LEVEL);
            before = GroomingGameTests.everything(helper);
            driveTo(helper, climbing, player, 18.0);
            check(helper, along(helper, climbing) >= 18.0, "stopped at " + along(helper, climbing));
            check(helper, GroomingGameTests.everything(helper).equals(before),
                    "changed an even slope, " + lane(helper, 6, 24));
            player.m_8127_();
            // The third run lays flat snow over the full width x 0..10 and from z 0, so a cat
            // driving at an angle stays on snow.
            GroomingGameTests.strip(helper, 0, 10, 0, 31, (x, z) -> 6);

            SnowcatEntity askew = board(helper, player, 8.5, BladeSetting.LEVEL);
            // Only the yaw changes. The position is passed back unchanged, so the cat turns to -20
            // degrees on the spot.
            askew.moveCat(askew.m_20185_(), askew.m_20186_(), askew.m_20189_(), -20f);
            before = GroomingGameTests.everything(helper);
            // A fixed 15 ticks is used instead of `driveTo`, since the angled path does not
            // advance along the lane at full speed.
            hold(helper, askew, player, 1, 15);
            check(helper, GroomingGameTests.everything(helper).equals(before),
                    "changed flat snow driving askew");
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void raisedHalfBuildsARamp(GameTestHelper helper) {
        // Eight eighths everywhere, except a 28-deep block across the middle three cells at z
        // 10..13 that the raised half blade must work into a ramp.
        GroomingGameTests.strip(helper, 3, 7, 2, 31,
                (x, z) -> x >= 4 && x <= 6 && z >= 10 && z <= 13 ? 28 : 8);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.UP_HALF);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 13.0);
            // The ramp must rise from z 5 to z 12 to z 14, measured down the middle lane.
            check(helper,
                    GroomingGameTests.depth(helper, 5, 14) > GroomingGameTests.depth(helper, 5, 12)
                            && GroomingGameTests.depth(helper, 5, 12) > GroomingGameTests.depth(helper, 5, 5),
                    "no ramp, " + lane(helper, 4, 28));

            for (int z = 4; z < 14; ++z) {
                // Neighbouring depths from z 4 to z 14 may differ by at most 8 eighths, one block,
                // in either direction.
                int step = GroomingGameTests.depth(helper, 5, z + 1) - GroomingGameTests.depth(helper, 5, z);
                check(helper, Math.abs(step) <= 8,
                        "a step of " + step + " at " + z + ", " + lane(helper, 4, 28));
            }

            // Driving on over the ramp to z 24 follows. Afterwards no cell from z 4 to z 28 may be
            // below the original 8.
            driveTo(helper, cat, player, 24.0);

            for (int z = 4; z <= 28; ++z) {
                check(helper, GroomingGameTests.depth(helper, 5, z) >= 8,
                        "dug at " + z + ", " + lane(helper, 4, 28));
            }

            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void loweredHalfCutsToTheGroundAndNoFurther(GameTestHelper helper) {
        GroomingGameTests.strip(helper, 3, 7, 2, 31, (x, z) -> 12);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            int snow = everySnow(helper, cat);
            boolean bare = false;

            // Drives one tick at a time for up to 90 ticks and stops as soon as any bare cell is
            // seen.
            for (int tick = 0; tick < 90 && !bare; ++tick) {
                hold(helper, cat, player, 1, 1);

                // Only the cells the cat has already passed over count.
                for (int z = 9; z <= (int) along(helper, cat) - 2; ++z) {
                    // The or-assignment keeps `bare` true once any passed cell has reached zero.
                    bare |= GroomingGameTests.depth(helper, 5, z) == 0;
                }
            }

            check(helper, bare, "never reached the ground, " + lane(helper, 6, 30));

            for (int x = 0; x < 11; ++x) {
                for (int z = 0; z < 48; ++z) {
                    // Every floor cell at y 1 across the whole 11 by 48 area must still be
                    // `Blocks.f_50069_`.
                    check(helper, helper.m_177232_(new BlockPos(x, 1, z)).m_60713_(Blocks.f_50069_),
                            "cut into the floor at " + x + "," + z);
                }
            }

            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void cutsThroughABankThreeHigh(GameTestHelper helper) {
        // The 28-eighth bank at z 16..18 must be cut through, with the cat getting past z 22.
        bank(helper, 28);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.LEVEL);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 22.0);
            check(helper, along(helper, cat) >= 22.0,
                    "stopped at " + along(helper, cat) + " jammed " + cat.jammed() + ", "
                            + lane(helper, 10, 30));
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aBankFourHighStopsTheCat(GameTestHelper helper) {
        bank(helper, 40);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.LEVEL);
            // The full 90 ticks are held regardless, since the cat is expected to stop.
            hold(helper, cat, player, 1, 90);
            // It must stay short of z 16, the start of the bank.
            check(helper, along(helper, cat) < 16.0, "got to " + along(helper, cat));
            check(helper, cat.jammed(), "not jammed");

            for (int x = 3; x <= 7; ++x) {
                for (int z = 16; z <= 18; ++z) {
                    // Every bank cell, x 3..7 and z 16..18, must still hold all 40 eighths.
                    check(helper, GroomingGameTests.depth(helper, x, z) == 40,
                            "the bank is " + GroomingGameTests.depth(helper, x, z) + " at " + x
                                    + "," + z);
                }
            }
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void jamsInANarrowCuttingAndRaisingFreesIt(GameTestHelper helper) {
        // Snow only in x 4..6, with `Blocks.f_50069_` walls at x 3 and x 7 for y 2..4 along the
        // whole lane.
        GroomingGameTests.strip(helper, 4, 6, 2, 31, (x, z) -> 16);

        for (int z = 2; z <= 31; ++z) {
            for (int y = 2; y <= 4; ++y) {
                helper.m_177245_(new BlockPos(3, y, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(7, y, z), Blocks.f_50069_);
            }
        }

        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            int snow = everySnow(helper, cat);
            // Pushes for at most 70 ticks until the cat jams.
            for (int tick = 0; tick < 70 && !cat.jammed(); ++tick) {
                hold(helper, cat, player, 1, 1);
            }

            check(helper, cat.jammed(), "never jammed, at " + along(helper, cat) + ", "
                    + lane(helper, 6, 30));
            // Eight more ticks pass before taking the baseline, so any last movement after jamming
            // is not counted as creeping.
            hold(helper, cat, player, 1, 8);
            double stuck = along(helper, cat);
            hold(helper, cat, player, 1, 20);
            // Twenty further ticks of pushing may move the cat less than 0.01 blocks.
            check(helper, along(helper, cat) - stuck < 0.01, "crept from " + stuck + " to " + along(helper, cat));
            // Raise the blade all the way.
            for (int press = 0; press < 4; ++press) {
                // Each press goes through `CatDriving.control` just as a driver's press would, not
                // through `setBlade`.
                CatDriving.control(player, new CatControlPacket(cat.m_19879_(), CatControl.BLADE_UP));
            }

            hold(helper, cat, player, 1, 12);
            // With the blade raised, 12 ticks must carry the cat more than a block past where it
            // stuck.
            check(helper, along(helper, cat) > stuck + 1.0, "still at " + along(helper, cat));
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void leavesSnowAtADrop(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);

        // A raised floor of `Blocks.f_50069_` at y 2..4 covers z 0..19 over the full width. Past z
        // 19 the ground drops back.
        for (int x = 0; x < 11; ++x) {
            for (int z = 0; z < 20; ++z) {
                for (int y = 2; y <= 4; ++y) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                }

                if (x >= 3 && x <= 7 && z >= 2) {
                    // Six eighths of snow at y 5 on the raised floor, across x 3..7 from z 2.
                    helper.m_177252_(new BlockPos(x, 5, z), SlopeSnowBlock.of(6, 0, false));
                }
            }
        }

        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 16.5);

            // No snow may reach the lower ground from z 20 onward. Together with `kept`, this
            // shows the pushed snow stayed on the raised part.
            for (int x = 0; x < 11; ++x) {
                for (int z = 20; z < 48; ++z) {
                    check(helper, GroomingGameTests.depth(helper, x, z) == 0, "snow went over to " + x + "," + z);
                }
            }

            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void leavesProtectedCoveredAndOccupiedAlone(GameTestHelper helper) {
        // Eight eighths, except 14 at z 12 and 13, so there is a hump for the blade to move.
        GroomingGameTests.strip(helper, 3, 7, 2, 31, (x, z) -> z != 12 && z != 13 ? 8 : 14);
        GroomingGameTests.lay(helper, 4, 14, 8);
        // `Blocks.f_50081_` placed at (5, 3, 15) sits over the snow of that cell, which must be
        // left unchanged.
        helper.m_177245_(new BlockPos(5, 3, 15), Blocks.f_50081_);
        Pig pig = helper.m_177176_(EntityType.f_20510_, new BlockPos(6, 3, 18));
        pig.m_21557_(true);
        Vec3 at = helper.m_177227_(new Vec3(6.5, 3.0, 18.5));
        // The pig is placed at the centre of cell (6, 18), in the blade's path.
        pig.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        BlockPos claimed = helper.m_177449_(new BlockPos(4, 2, 14));
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            Map<BlockPos, BlockState> before = GroomingGameTests.everything(helper);
            int snow = everySnow(helper, cat);
            // Unlike the earlier claimed test, both coordinates must match here, so exactly one
            // column is refused.
            refusing(BlockEvent.EntityPlaceEvent.class,
                    event -> !(event instanceof BlockEvent.EntityMultiPlaceEvent)
                            && event.getPos().m_123341_() == claimed.m_123341_()
                            && event.getPos().m_123343_() == claimed.m_123343_(),
                    () -> driveTo(helper, cat, player, 13.5));

            Map<BlockPos, BlockState> after = GroomingGameTests.everything(helper);
            check(helper, !after.equals(before), "nothing was moved");
            after.forEach((pos, state) -> {
                // Only the claimed cell (4, 14) and the covered cell (5, 15) must keep their
                // states. Other cells may change, and the check just above requires that some do.
                boolean spared = (pos.m_123341_() == 4 && pos.m_123343_() == 14)
                        || (pos.m_123341_() == 5 && pos.m_123343_() == 15);
                check(helper, !spared || before.get(pos) == state, "changed " + pos + " to " + state);
            });

            // Checks `m_45756_` for the pig's box as adjusted by `m_82406_(1.0E-3)`. The message
            // reports the snow depth at the pig's cell if it fails.
            check(helper, helper.m_177100_().m_45756_(pig, pig.m_20191_().m_82406_(1.0E-3)),
                    "the pig is in the snow, depth " + GroomingGameTests.depth(helper, 6, 18));
            kept(helper, cat, snow);
        });
        // The pig is removed after the player body has run and before the test is finished.
        pig.m_146870_();
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aRefusedChangeMovesNothing(GameTestHelper helper) {
        GroomingGameTests.strip(helper, 3, 7, 2, 31, (x, z) -> 16);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            cat.setLoading(true);
            Map<BlockPos, BlockState> before = GroomingGameTests.everything(helper);
            // Every multi-place event is cancelled for 12 ticks. With loading on, neither the
            // ground nor the bin may change, so a refused change must move nothing.
            refusing(BlockEvent.EntityMultiPlaceEvent.class, event -> true,
                    () -> hold(helper, cat, player, 1, 12));
            check(helper, GroomingGameTests.everything(helper).equals(before), "snow moved all the same");
            check(helper, cat.bin() == 0, "the bin took " + cat.bin());
            // Once the listener is gone, the same 12 ticks must put snow in the bin.
            hold(helper, cat, player, 1, 12);
            check(helper, cat.bin() > 0, "nothing moved once allowed");
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void leavesAnotherCatsSnow(GameTestHelper helper) {
        GroomingGameTests.strip(helper, 3, 7, 2, 31, (x, z) -> 16);
        // A second, unmanned cat parked at z 17.5 covers cells x 4..6 and z 16..18, which the
        // driven cat must not touch.
        GroomingGameTests.parked(helper, 5.5, 17.5);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            Map<BlockPos, BlockState> before = GroomingGameTests.everything(helper);
            int snow = everySnow(helper, cat);
            hold(helper, cat, player, 1, 40);
            check(helper, !GroomingGameTests.everything(helper).equals(before), "nothing was moved");
            GroomingGameTests.everything(helper).forEach((pos, state) -> {
                boolean under = pos.m_123341_() >= 4 && pos.m_123341_() <= 6
                        && pos.m_123343_() >= 16 && pos.m_123343_() <= 18;
                check(helper, !under || before.get(pos) == state, "changed " + pos + " under the other cat");
            });
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    /** A loading blade takes its cut aboard instead of leaving it on the ground. */
    @GameTest(m_177046_ = "lift")
    public static void loadingFillsTheBin(GameTestHelper helper) {
        // Snow only in the three middle cells, so any snow in the side columns below must have
        // been spilled there.
        GroomingGameTests.strip(helper, 4, 6, 2, 31, (x, z) -> 16);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            cat.setLoading(true);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 15.0);
            check(helper, cat.bin() > 0, "the bin is empty");

            for (int z = 0; z < 48; ++z) {
                // Columns 2, 3, 7 and 8 must stay empty for the whole lane, so nothing was pushed
                // out sideways while loading.
                for (int x : new int[] { 2, 3, 7, 8 }) {
                    check(helper, GroomingGameTests.depth(helper, x, z) == 0, "spilled to " + x + "," + z);
                }
            }

            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void switchingLoadingOffPushesAgain(GameTestHelper helper) {
        GroomingGameTests.strip(helper, 4, 6, 2, 31, (x, z) -> 16);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            // Loading must start off, so the first press below switches it on and the second
            // switches it back off.
            check(helper, !cat.loading(), "loading to begin with");
            int snow = everySnow(helper, cat);
            // The same packet is sent twice, and each send toggles loading.
            CatControlPacket press = new CatControlPacket(cat.m_19879_(), CatControl.LOADING);
            CatDriving.control(player, press);
            driveTo(helper, cat, player, 11.0);
            int aboard = cat.bin();
            check(helper, aboard > 0, "the bin is empty");

            CatDriving.control(player, press);
            Map<BlockPos, BlockState> before = GroomingGameTests.everything(helper);
            driveTo(helper, cat, player, 16.0);
            // After the second press the bin holds what it had, and the ground must change because
            // the blade pushes instead.
            check(helper, cat.bin() == aboard, "the bin went from " + aboard + " to " + cat.bin());
            check(helper, !GroomingGameTests.everything(helper).equals(before), "nothing was pushed");
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aFullBinPushesAgain(GameTestHelper helper) {
        GroomingGameTests.strip(helper, 3, 7, 2, 31, (x, z) -> 16);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            // The bin is filled to the size's capacity before loading is turned on, so nothing
            // more can be taken aboard.
            cat.setBin(cat.size().bin());
            cat.setLoading(true);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 11.0);
            check(helper, cat.bin() == cat.size().bin(), "the bin holds " + cat.bin());
            boolean heaped = false;

            for (int x = 0; x < 11; ++x) {
                for (int z = 8; z <= 20; ++z) {
                    // Any cell between z 8 and 20 deeper than the original 16 proves snow was
                    // pushed into a heap.
                    heaped |= GroomingGameTests.depth(helper, x, z) > 16;
                }
            }

            check(helper, heaped, "nothing was pushed, " + lane(helper, 8, 20));
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    /** Raised, reversing, standing, or with nobody aboard, the cat moves no snow. */
    @GameTest(m_177046_ = "lift")
    public static void doesNothingRaisedReversingOrUnmanned(GameTestHelper helper) {
        // The rough offsets serve directly as depths here, with no base of 10 added.
        GroomingGameTests.strip(helper, 3, 7, 2, 31, GroomingGameTests.ROUGH);
        GroomingGameTests.player(helper, player -> {
            Map<BlockPos, BlockState> before = GroomingGameTests.everything(helper);
            SnowcatEntity cat = board(helper, player, 8.5, BladeSetting.RAISED);
            hold(helper, cat, player, 1, 20);
            check(helper, GroomingGameTests.everything(helper).equals(before), "moved snow raised");
            // The blade is lowered, but the cat only reverses and then stands, and neither may
            // move snow.
            cat.setBlade(BladeSetting.DOWN_HALF);
            hold(helper, cat, player, -1, 20);
            check(helper, GroomingGameTests.everything(helper).equals(before), "moved snow backing");
            hold(helper, cat, player, 0, 10);
            check(helper, GroomingGameTests.everything(helper).equals(before), "moved snow standing");
            player.m_8127_();
            // After the player is released, the blade is set again and a forward intent given
            // directly, so a single tick with nobody aboard is checked.
            cat.setBlade(BladeSetting.DOWN_HALF);
            cat.intent(1, false);
            cat.m_8119_();
            check(helper, GroomingGameTests.everything(helper).equals(before), "moved snow with nobody aboard");
        });
        SnowcatGameTests.done(helper);
    }

    /** Tips the bin for {@code ticks} with the cat standing still. */
    static void tipStanding(SnowcatEntity cat, int ticks) {
        // The intent is renewed before every tick, because a single request does not keep the pour
        // going, as `stopsWhenTheDriverStopsSaying` shows.
        for (int tick = 0; tick < ticks; ++tick) {
            cat.intent(0, true);
            cat.m_8119_();
        }
    }

    /**
     * The blade is raised so that any drive moves snow only through the bin. The bin is set
     * directly, and the amount is in eighths.
     */
    private static SnowcatEntity laden(GameTestHelper helper, ServerPlayer player, double z, int bin) {
        SnowcatEntity cat = board(helper, player, z, BladeSetting.RAISED);
        cat.setBin(bin);
        return cat;
    }

    @GameTest(m_177046_ = "lift")
    public static void standingStillPilesBehind(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = laden(helper, player, 20.5, 160);

            tipStanding(cat, 100);

            // A hundred ticks must empty all 160 eighths onto the ground, none lost or added.
            check(helper, cat.bin() == 0, "the bin still holds " + cat.bin());
            check(helper, GroomingGameTests.total(helper) == 160, "on the ground " + GroomingGameTests.total(helper));

            for (int x = 0; x < 11; ++x) {
                for (int z = 0; z < 48; ++z) {
                    int there = GroomingGameTests.depth(helper, x, z);
                    // Snow may only lie where the cell centre is at least two blocks behind the
                    // cat's 20.5, that is z 18 or less. 18 + 0.5 - 20.5 = -2 passes, and z 19
                    // gives -1, which fails.
                    check(helper, there == 0 || z + 0.5 - 20.5 <= -2.0, "snow beside the cat at " + x + "," + z);
                    // No cell may pile higher than 24 eighths, three blocks.
                    check(helper, there <= 24, there + " eighths at " + x + "," + z);
                }
            }
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aPileSpreadsAndStopsWithNoRoom(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);

        // Walls at x 3 and x 6 for z 10..17 leave a narrow channel of x 4 and 5 for the pile to
        // spread into.
        for (int z = 10; z <= 17; ++z) {
            for (int y = 2; y <= 4; ++y) {
                helper.m_177245_(new BlockPos(3, y, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(6, y, z), Blocks.f_50069_);
            }
        }

        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = laden(helper, player, 20.5, 512);

            tipStanding(cat, 200);

            // The pile must reach both channel cells at z 17, the nearest end of the channel.
            check(helper, GroomingGameTests.depth(helper, 4, 17) > 0 && GroomingGameTests.depth(helper, 5, 17) > 0,
                    "did not spread");

            for (int x = 0; x < 11; ++x) {
                for (int z = 0; z < 48; ++z) {
                    check(helper, GroomingGameTests.depth(helper, x, z) <= 24,
                            GroomingGameTests.depth(helper, x, z) + " eighths at " + x + "," + z);
                }
            }

            // With the channel capped at 24 a cell, some of the 512 eighths must stay in the bin.
            check(helper, cat.bin() > 0, "the bin emptied into " + GroomingGameTests.total(helper));
            // Whatever did leave the bin is all on the ground: bin plus ground is still 512.
            check(helper, cat.bin() + GroomingGameTests.total(helper) == 512,
                    "snow is " + (cat.bin() + GroomingGameTests.total(helper)));
        });
        SnowcatGameTests.done(helper);
    }

    /** Lays snow from a laden bin while driving and returns how rough the laid lane is. */
    private static int laidRoughness(GameTestHelper helper, ServerPlayer player, boolean groomer) {
        // Each call first releases the player and resets the ground, so two calls can run one
        // after another in the same test.
        player.m_8127_();
        SnowcatGameTests.ground(helper);
        SnowcatEntity cat = laden(helper, player, 8.5, 192);
        cat.setGroomer(groomer);
        // Drives forward for 60 ticks while tipping, laying the 192 eighths behind a moving cat.
        drive(helper, cat, player, 1, true, 60);
        check(helper, GroomingGameTests.total(helper) > 100, "only " + GroomingGameTests.total(helper) + " laid");
        check(helper, cat.bin() + GroomingGameTests.total(helper) == 192,
                "snow is " + (cat.bin() + GroomingGameTests.total(helper)));
        // Roughness is taken only over x 4..6 and z 10..19, the stretch laid while the cat moved.
        return GroomingGameTests.roughness(helper, 4, 6, 10, 19);
    }

    @GameTest(m_177046_ = "lift")
    public static void drivingWithTheGroomerLaysASmoothLayer(GameTestHelper helper) {
        GroomingGameTests.player(helper, player -> {
            // The returned roughness is ignored here, and the lane is checked cell by cell
            // instead.
            laidRoughness(helper, player, true);

            // Every cell of the lane is covered, groomed, and within three eighths of its neighbours.
            for (int x = 4; x <= 6; ++x) {
                for (int z = 10; z <= 19; ++z) {
                    int here = GroomingGameTests.depth(helper, x, z);
                    check(helper, here > 0 && helper.m_177232_(new BlockPos(x, 2, z))
                                    .m_61143_(SlopeSnowBlock.GROOMED).intValue() > 0,
                            "not groomed at " + x + "," + z + ", " + lane(helper, 6, 24));
                    // At z 19 the forward neighbour is z 20, just outside the measured window. At
                    // x 6 the sideways check is skipped, so no cell outside the lane is compared
                    // sideways.
                    check(helper,
                            Math.abs(GroomingGameTests.depth(helper, x, z + 1) - here) <= 3
                                    && (x == 6 || Math.abs(GroomingGameTests.depth(helper, x + 1, z) - here) <= 3),
                            "uneven at " + x + "," + z + ", " + lane(helper, 6, 24));
                }
            }
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void drivingWithoutItLeavesARoughTrail(GameTestHelper helper) {
        GroomingGameTests.player(helper, player -> {
            // The groomer run comes first and the second call resets the ground, so the two runs
            // start from the same state.
            int smooth = laidRoughness(helper, player, true);
            int rough = laidRoughness(helper, player, false);
            check(helper, rough > smooth, "rough " + rough + " against " + smooth);
        });
        SnowcatGameTests.done(helper);
    }

    /** Backing off leaves the bin alone. */
    @GameTest(m_177046_ = "lift")
    public static void poursNothingInReverse(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = laden(helper, player, 20.5, 160);

            // Tipping is asked for on every tick, but the cat backs up, so the bin must keep all
            // 160 and the ground stays empty.
            drive(helper, cat, player, -1, true, 20);

            check(helper, cat.bin() == 160 && GroomingGameTests.total(helper) == 0,
                    "poured backing, bin " + cat.bin());
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void poursAboutEightBlocksASecond(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        GroomingGameTests.player(helper, player -> {
            // 512 eighths is far more than 40 ticks can pour, so the bin never runs dry during the
            // test.
            SnowcatEntity cat = laden(helper, player, 20.5, 512); // room to outlast the test
            tipStanding(cat, 40);

            // Forty ticks are two seconds, and the pour must be 128 give or take 16 eighths. 128 /
            // 2 = 64 eighths a second, eight blocks of eight eighths.
            check(helper, Math.abs((512 - cat.bin()) - 128) <= 16,
                    (512 - cat.bin()) + " eighths in two seconds");

            // Tipping every other tick for a second pours no more than half the steady rate.
            int bin = cat.bin();

            for (int press = 0; press < 20; ++press) {
                // Even presses ask for the pour and odd ones do not, so 10 of the 20 ticks request
                // tipping.
                cat.intent(0, press % 2 == 0);
                cat.m_8119_();
            }

            // Those ten tipping ticks may pour at most 64 eighths, the steady rate for one full
            // second.
            check(helper, bin - cat.bin() <= 64, (bin - cat.bin()) + " eighths tapping for a second");
        });
        SnowcatGameTests.done(helper);
    }

    /** The pour lasts only while the driver keeps asking for it. */
    @GameTest(m_177046_ = "lift")
    public static void stopsWhenTheDriverStopsSaying(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = laden(helper, player, 20.5, 160);

            // The pour is requested only once before ticking.
            cat.intent(0, true);

            for (int tick = 0; tick < 30; ++tick) {
                cat.m_8119_();
            }

            // Thirty ticks after that single request may pour at most 16 eighths, so the pour dies
            // away when it is not renewed.
            check(helper, 160 - cat.bin() <= 16, "kept pouring, bin " + cat.bin());

            // With nobody aboard nothing is poured.
            player.m_8127_();

            int bin = cat.bin();

            // Tipping is asked for on every tick this time, but with nobody aboard the bin must
            // not change.
            tipStanding(cat, 10);

            check(helper, cat.bin() == bin, "poured with nobody aboard");
        });
        SnowcatGameTests.done(helper);
    }

    /** A refused pour keeps the snow in the bin. */
    @GameTest(m_177046_ = "lift")
    public static void aRefusedPourKeepsTheBin(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = laden(helper, player, 20.5, 160);

            // Every multi-place event is cancelled while tipping for 12 ticks, and the bin must
            // keep all 160 with nothing on the ground.
            refusing(BlockEvent.EntityMultiPlaceEvent.class, event -> true, () -> tipStanding(cat, 12));
            check(helper, cat.bin() == 160 && GroomingGameTests.total(helper) == 0,
                    "bin " + cat.bin() + ", on the ground " + GroomingGameTests.total(helper));
            tipStanding(cat, 12);
            check(helper, cat.bin() < 160, "nothing poured once allowed");
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void pilesNothingIntoAnotherCat(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        // A second cat parked at z 15.5 sits in the area behind the pouring cat at 20.5.
        GroomingGameTests.parked(helper, 5.5, 15.5);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = laden(helper, player, 20.5, 160);

            tipStanding(cat, 40);
            check(helper, cat.bin() < 160, "nothing poured");

            // Cells x 4..6 and z 13..17 under the parked cat must stay empty, while the bin still
            // loses snow elsewhere.
            for (int x = 4; x <= 6; ++x) {
                for (int z = 13; z <= 17; ++z) {
                    check(helper, GroomingGameTests.depth(helper, x, z) == 0, "snow in the other cat at " + x + "," + z);
                }
            }

            check(helper, cat.bin() + GroomingGameTests.total(helper) == 160,
                    "snow is " + (cat.bin() + GroomingGameTests.total(helper)));
        });
        SnowcatGameTests.done(helper);
    }

    /** The same cat loads snow with the blade, carries it, and lays it again. */
    @GameTest(m_177046_ = "lift")
    public static void carriesABinOfSnowAndLaysIt(GameTestHelper helper) {
        // Snow only in the middle three cells from z 2 to 14, so loading to z 14 picks up the
        // whole strip.
        GroomingGameTests.strip(helper, 4, 6, 2, 14, (x, z) -> 16);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
            cat.setLoading(true);
            int snow = everySnow(helper, cat);
            driveTo(helper, cat, player, 14.0);
            int carried = cat.bin();
            // More than 50 eighths must be aboard before carrying.
            check(helper, carried > 50, "only loaded " + carried);

            // Carry it with the blade raised.
            cat.setBlade(BladeSetting.RAISED);
            // With the blade raised, the eight blocks from z 14 to 22 must leave the bin
            // unchanged.
            driveTo(helper, cat, player, 22.0);
            check(helper, cat.bin() == carried, "the bin changed on the way, " + cat.bin());

            // Lay it with the groomer down.
            cat.setGroomer(true);
            // Tipping while driving for 40 ticks with the groomer down must lay some of the load.
            // `kept` then confirms none was lost.
            drive(helper, cat, player, 1, true, 40);
            check(helper, cat.bin() < carried, "laid nothing");
            kept(helper, cat, snow);
        });
        SnowcatGameTests.done(helper);
    }

    /** Working the blade over an unloaded chunk neither reads a spot there nor loads the chunk. */
    @GameTest(m_177046_ = "lift")
    public static void theBladeNeverLoadsAChunk(GameTestHelper helper) {
        GroomingGameTests.player(helper, player -> {
            // A structure-relative point 100000 blocks out, mapped to world coordinates, far from
            // the test structure.
            BlockPos far = helper.m_177449_(new BlockPos(100000, 2, 100000));
            SnowcatEntity cat = new SnowcatEntity(CatRegistry.COMPACT.get(), helper.m_177100_());
            // The new cat is only positioned at the far spot, at the cell centre in x and z.
            cat.m_7678_(far.m_123341_() + 0.5, far.m_123342_(), far.m_123343_() + 0.5, 0f, 0f);

            cat.setBlade(BladeSetting.DOWN_HALF);
            cat.intent(1, false);
            // The blade's work is called directly, without ticking the cat, so only
            // `CatBlade.work` is under test.
            CatBlade.work(player, cat);

            // `SnowStacks.spot` must return null for the far column.
            check(helper, SnowStacks.spot(helper.m_177100_(), far.m_123341_(), far.m_123343_(), far.m_123342_()) == null,
                    "a spot there");
            // `m_46749_` must be false for the far position after the blade has worked there.
            check(helper, !helper.m_177100_().m_46749_(far), "the chunk was loaded");
        });
        // The test ends with `helper.m_177412_()` rather than `SnowcatGameTests.done`.
        helper.m_177412_();
    }

    /** Times the blade's work over rough snow, logs the figures and bounds the mean tick. */
    @GameTest(m_177046_ = "lift")
    public static void measureTheBlade(GameTestHelper helper) {
        GroomingGameTests.player(helper, player -> {
            // Accumulated in nanoseconds. `worst` keeps the longest single call.
            long total = 0, worst = 0;
            int ticks = 0;

            // Two passes, each over freshly laid rough snow across x 1..9, so the figures cover
            // more than one run.
            for (int pass = 0; pass < 2; ++pass) {
                GroomingGameTests.strip(helper, 1, 9, 2, 43, GroomingGameTests.ROUGH);

                player.m_8127_();

                SnowcatEntity cat = board(helper, player, 6.5, BladeSetting.DOWN_HALF);
                // The cat's starting height is kept for every step, and only x and z move.
                double y = cat.m_20186_();

                // Steps by the cat's forward speed from 6.5 until 36.5, teleporting the cat
                // instead of driving it, so only the blade's cost is timed.
                for (double z = 6.5; z < 36.5; z += cat.size().speed()) {
                    Vec3 at = helper.m_177227_(new Vec3(5.5, 0.0, z));
                    cat.moveCat(at.f_82479_, y, at.f_82481_, 0f);
                    // The forward intent is renewed before each call, just as in the other direct
                    // calls to `CatBlade.work`.
                    cat.intent(1, false);

                    long start = System.nanoTime();
                    CatBlade.work(player, cat);
                    long took = System.nanoTime() - start;
                    total += took;
                    worst = Math.max(worst, took);
                    ++ticks;
                }
            }

            // Converts the nanosecond total to milliseconds and divides by the number of calls.
            // For example, 1.2e9 ns over 240 calls is 1200 / 240 = 5 ms.
            double mean = (total / 1.0E6) / ticks;

            LogUtils.getLogger().info(String.format("snowcat blade: %d ticks, mean %.2f ms, worst %.2f ms",
                    ticks, mean, worst / 1.0E6));

            // The mean must stay at or below 10 ms. The worst single call is only logged, not
            // checked.
            check(helper, mean <= 10.0, "a tick takes " + mean + " ms");
        });
        SnowcatGameTests.done(helper);
    }

    /** Lays a bank of the given depth across the lane at z 16 to 18, on four eighths elsewhere. */
    private static void bank(GameTestHelper helper, int eighths) {
        // Covers x 3..7 and z 2..31. For example, `bank(helper, 40)` gives 40 eighths at z 16..18
        // and 4 everywhere else in the strip.
        GroomingGameTests.strip(helper, 3, 7, 2, 31,
                (x, z) -> z >= 16 && z <= 18 ? eighths : 4);
    }
}
