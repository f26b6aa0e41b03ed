/*
 * Game tests that lay snow fields of known depth in eighths, run grooming, and measure the result
 * column by column from the block states. Grooming is run either by driving a cat through drive
 * and control packets as a client would, or by calling CatGrooming.band directly for each band
 * along the strip. The read helpers give a column's depth, the total snow of the area, a
 * curvature-based roughness and a groomed check, so each test compares them before and after.
 * Tests needing a player go through player(), which hands over a single server player, and every
 * test finishes with SnowcatGameTests.done.
 */
package dev.sytalio.common.cat;

import com.mojang.logging.LogUtils;

import dev.sytalio.SytaLio;
import dev.sytalio.cat.CatControl;
import dev.sytalio.cat.CatInput;
import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatSize;
import dev.sytalio.cat.CatState;
import dev.sytalio.common.snow.Raking;
import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.common.snow.SnowStacks;
import dev.sytalio.common.snow.SnowWorld;
import dev.sytalio.net.cat.CatControlPacket;
import dev.sytalio.net.cat.CatDrivePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for grooming: a snowcat pass smooths, packs and stripes the snow across its width
 * without changing the amount of snow, only grooms going forward with the groomer on, leaves
 * bare, covered and forbidden spots alone, buries nobody, and only the driver may switch it on.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class GroomingGameTests {
    /** A rough but nowhere bare field of depths, 2 to 14 eighths. */
    static final IntBinaryOperator ROUGH = (x, z) -> 2 + Math.floorMod(x * 7 + z * 5 + x * z * 3, 13);

    /** Stacks the given eighths of snow from y 2 up, clearing the rest of the column up to y 8. */
    static void lay(GameTestHelper helper, int x, int z, int eighths) {
        // Only y 2 to 8 is filled, seven blocks, so at most 56 eighths fit and deeper values are
        // cut off. Each block takes min(8, what is left) and the remainder drops by 8 per block:
        // 13 eighths gives a full block at y 2, 5 eighths at y 3, and air from y 4 up. Zero or
        // negative depths leave the whole column as air.
        for (int y = 2; y < 9; y++, eighths -= 8) {
            helper.m_177252_(new BlockPos(x, y, z),
                    eighths > 0 ? SlopeSnowBlock.of(Math.min(8, eighths), 0, false)
                            : Blocks.f_50016_.m_49966_());
        }
    }

    /** Resets the ground and lays the given field of depths (in eighths) over the columns. */
    static void strip(GameTestHelper helper, int x1, int x2, int z1, int z2,
            IntBinaryOperator depth) {
        // The ground is reset first so that blocks left by an earlier strip call outside the new
        // range do not remain.
        SnowcatGameTests.ground(helper);
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                lay(helper, x, z, depth.applyAsInt(x, z));
            }
        }
    }

    /**
     * Sums SnowStacks.eighths of each block from y 2 through y 15, a taller range than lay fills,
     * so snow pushed up above y 8 still counts toward the column.
     */
    static int depth(GameTestHelper helper, int x, int z) {
        int eighths = 0;
        for (int y = 2; y < 16; y++) {
            eighths += SnowStacks.eighths(helper.m_177232_(new BlockPos(x, y, z)));
        }
        return eighths;
    }

    /**
     * Covers x 0 to 10 and z 0 to 47, well beyond every laid strip, so snow moved sideways or
     * ahead of the cat is still counted when tests check that the amount is unchanged.
     */
    static int total(GameTestHelper helper) {
        int eighths = 0;
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 48; z++) {
                eighths += depth(helper, x, z);
            }
        }
        return eighths;
    }

    /**
     * Snapshots every state in x 0 to 10, y 2 to 8, z 0 to 47. Comparing two snapshots with equals
     * detects any changed block in that box, but it does not see y 9 and above, unlike depth.
     */
    static Map<BlockPos, BlockState> everything(GameTestHelper helper) {
        var found = new HashMap<BlockPos, BlockState>();
        for (int x = 0; x < 11; x++) {
            for (int y = 2; y < 9; y++) {
                for (int z = 0; z < 48; z++) {
                    var pos = new BlockPos(x, y, z);
                    found.put(pos, helper.m_177232_(pos));
                }
            }
        }
        return found;
    }

    /** How much the surface bends over the given columns, across and along. */
    static int roughness(GameTestHelper helper, int x1, int x2, int z1, int z2) {
        // Sums the squares of the second differences of depth across x and along z, so a flat or
        // evenly sloped surface scores 0. For example, depths 4, 8, 4 across give 4 + 4 - 16 = -8,
        // which adds 64. Neighbours one column outside the range are read, so callers pass ranges
        // one column inside the laid strip, such as x 4 to 6 within 3 to 7.
        int sum = 0;
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                int across = depth(helper, x - 1, z) + depth(helper, x + 1, z)
                        - 2 * depth(helper, x, z);
                int along = depth(helper, x, z - 1) + depth(helper, x, z + 1)
                        - 2 * depth(helper, x, z);
                sum += across * across + along * along;
            }
        }
        return sum;
    }

    /** Whether the column is snow throughout, packed, free of powder, and striped only on top. */
    static boolean groomed(GameTestHelper helper, int x, int z, int stripes) {
        // Rounds the depth up to whole blocks, so 13 eighths gives 2 blocks at y 2 and y 3. Every
        // block must be packed snow without powder, and the GROOMED value must equal stripes on
        // the top block and 0 below it. A column with no snow has 0 blocks and fails.
        int blocks = (depth(helper, x, z) + 7) / 8;
        for (int i = 0; i < blocks; i++) {
            var state = helper.m_177232_(new BlockPos(x, 2 + i, z));
            if (!SnowWorld.isSnow(state) || !state.m_61143_(SlopeSnowBlock.PACKED)
                    || state.m_61143_(SlopeSnowBlock.POWDER) != 0
                    || state.m_61143_(SlopeSnowBlock.GROOMED) != (i == blocks - 1 ? stripes : 0)) {
                return false;
            }
        }
        return blocks > 0;
    }

    /**
     * Fails the test at the first column that is not groomed with one stripe, and reports the
     * block at y 2 of that column.
     */
    private static void allGroomed(GameTestHelper helper, int x1, int x2, int z1, int z2) {
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                SnowcatGameTests.check(helper, groomed(helper, x, z, 1),
                        "not groomed at " + x + "," + z + ": "
                                + helper.m_177232_(new BlockPos(x, 2, z)));
            }
        }
    }

    /**
     * Spawns a snowcat and settles it onto the snow.
     */
    static SnowcatEntity parked(GameTestHelper helper, double x, double z) {
        return parked(helper, CatRegistry.COMPACT.get(), x, z);
    }

    /**
     * Spawns the cat at y 4, asks CatPhysics.rest for the resting height on the level at yaw 0,
     * then moves it there, so the cat starts settled on the snow instead of falling.
     */
    static SnowcatEntity parked(GameTestHelper helper, EntityType<SnowcatEntity> type,
            double x, double z) {
        var cat = SnowcatGameTests.cat(helper, type, x, 4.0, z);
        var rest = CatPhysics.rest(new CatLand(helper.m_177100_(), cat), cat.size(),
                cat.m_20185_(), cat.m_20186_(), cat.m_20189_(), 0.0);
        cat.moveCat(cat.m_20185_(), rest.height(), cat.m_20189_(), 0.0F);
        return cat;
    }

    /** Drives the cat as a client would, one drive packet per tick, which must be accepted. */
    private static void drive(GameTestHelper helper, SnowcatEntity cat, ServerPlayer player,
            double forward, double turn, int ticks) {
        // Each tick builds the speed as forward times the size's forward or reverse speed, steps
        // the physics from the cat's current state, and sends the result as a drive packet. The
        // test fails if CatDriving.accept refuses it, and the cat is then ticked once. The
        // packet's direction is the sign of forward: 0 when turning on the spot and -1 when
        // reversing.
        for (int tick = 0; tick < ticks; tick++) {
            var now = cat.state();
            double speed = forward * (forward >= 0 ? cat.size().speed()
                    : cat.size().reverse());
            var next = CatPhysics.step(new CatLand(helper.m_177100_(), cat), cat.size(),
                    new CatState(now.x(), now.y(), now.z(), now.yaw(), speed, now.fall()),
                    new CatInput(forward, turn));
            SnowcatGameTests.check(helper, CatDriving.accept(player,
                    new CatDrivePacket(cat.m_19879_(), next.x(), next.y(), next.z(), next.yaw(),
                            (int) Math.signum(forward), false)), "refused " + next + " from " + now);
            cat.m_8119_();
        }
    }

    /**
     * Boards a fresh cat, switches the groomer on and drives it across the strip end to end.
     */
    private static void pass(GameTestHelper helper, ServerPlayer player, double x) {
        // Dismounting the player and removing every cat first means each pass rides a fresh cat
        // parked at z 6.5, whose groomer must be switched on again here.
        player.m_8127_();
        SnowcatGameTests.cats(helper).forEach(Entity::m_146870_);
        var cat = parked(helper, x, 6.5);
        SnowcatGameTests.check(helper, player.m_20329_(cat), "could not board");
        SnowcatGameTests.check(helper, CatDriving.control(player,
                new CatControlPacket(cat.m_19879_(), CatControl.GROOMER)), "groomer refused");
        // The target z is converted from structure-relative 36.5 to world coordinates, past the
        // strip's end at 31, so the cat crosses the whole strip. The loop gives up after 150
        // ticks, and the check below then fails with the cat's position.
        double end = helper.m_177227_(new Vec3(0, 0, 36.5)).f_82481_;
        for (int tick = 0; tick < 150 && cat.m_20189_() < end; tick++) {
            drive(helper, cat, player, 1.0, 0.0, 1);
        }
        SnowcatGameTests.check(helper, cat.m_20189_() >= end, "stopped at " + cat.m_20182_());
        // Getting off and removing the cat leaves the player free for the next pass.
        player.m_8127_();
        cat.m_146870_();
    }

    static void player(GameTestHelper helper, Consumer<ServerPlayer> body) {
        // Requests exactly one player and passes only that one to the body.
        SnowcatGameTests.players(helper, 1, players -> body.accept(players.get(0)));
    }

    @GameTest(m_177046_ = "lift")
    public static void aPassSmoothsPacksAndStripes(GameTestHelper helper) {
        // The laid columns are x 3 to 7, while the cat at x 5.5 is checked over x 4 to 6. The
        // outer columns serve as neighbours for the roughness measure.
        strip(helper, 3, 7, 2, 31, ROUGH);
        player(helper, player -> {
            int snow = total(helper);
            pass(helper, player, 5.5);
            allGroomed(helper, 4, 6, 2, 31);
            SnowcatGameTests.check(helper, total(helper) == snow,
                    "snow went from " + snow + " to " + total(helper));
            // The rake, used over the same rough strip, sets the bar the snowcat must meet.
            int groomed = roughness(helper, 4, 6, 3, 30);
            // Re-lays the identical ROUGH field, so the rake starts from the same surface the
            // snowcat did.
            strip(helper, 3, 7, 2, 31, ROUGH);
            var rake = new ItemStack(SytaLio.SNOW_RAKE.get());
            player.m_21008_(InteractionHand.MAIN_HAND, rake);
            // Rakes at x 5 on every third z, three uses each, aiming at the top snow block at y 2
            // + (depth - 1) / 8. For example, a depth of 13 aims at y 3.
            for (int z = 3; z <= 30; z += 3) {
                for (int use = 0; use < 3; use++) {
                    var top = new BlockPos(5, 2 + (depth(helper, 5, z) - 1) / 8, z);
                    Raking.rake(player, helper.m_177449_(top), 3, rake);
                }
            }
            int raked = roughness(helper, 4, 6, 3, 30);
            LogUtils.getLogger().info("roughness after a snowcat {}, after a rake {}",
                    groomed, raked);
            // The snowcat passes when its roughness is at most the rake's over the same columns.
            SnowcatGameTests.check(helper, groomed <= raked,
                    "roughness " + groomed + ", the rake manages " + raked);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aSecondPassIsNoRougher(GameTestHelper helper) {
        strip(helper, 3, 7, 2, 31, ROUGH);
        player(helper, player -> {
            // A second pass over the same piste must leave it no rougher and keep all the snow.
            int snow = total(helper);
            pass(helper, player, 5.5);
            int once = roughness(helper, 4, 6, 3, 30);
            // The second call to pass removes the first cat and boards a fresh one over the
            // already groomed snow.
            pass(helper, player, 5.5);
            int twice = roughness(helper, 4, 6, 3, 30);
            SnowcatGameTests.check(helper, twice <= once, "roughness " + once + " then " + twice);
            SnowcatGameTests.check(helper, total(helper) == snow,
                    "snow went from " + snow + " to " + total(helper));
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void overlappingPassesLeaveNoRidge(GameTestHelper helper) {
        // Two overlapping passes must meet without a step between them.
        strip(helper, 2, 7, 2, 31, ROUGH);
        player(helper, player -> {
            // The passes are centred on x 3.5 and 6.5 over a strip laid from x 2 to 7. The step
            // check below compares columns 4 and 5, where the two passes meet, and allows at most
            // 3 eighths between them.
            pass(helper, player, 3.5);
            pass(helper, player, 6.5);
            allGroomed(helper, 2, 7, 3, 30);
            for (int z = 3; z <= 30; z++) {
                int step = depth(helper, 5, z) - depth(helper, 4, z);
                SnowcatGameTests.check(helper, Math.abs(step) <= 3,
                        "a step of " + step + " at z " + z);
            }
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void onlyForwardWithTheGroomerOn(GameTestHelper helper) {
        strip(helper, 3, 7, 2, 31, ROUGH);
        player(helper, player -> {
            // The cat is parked mid-strip and not set up through pass, so its groomer starts off
            // for the first forward drive.
            var cat = parked(helper, 5.5, 16.5);
            player.m_20329_(cat);
            var before = everything(helper);
            drive(helper, cat, player, 1.0, 0.0, 15);
            SnowcatGameTests.check(helper, everything(helper).equals(before),
                    "groomed with the groomer off");
            CatDriving.control(player, new CatControlPacket(cat.m_19879_(), CatControl.GROOMER));
            // The groomer is now on, so an unchanged snapshot after reversing shows that the
            // direction alone prevented grooming.
            drive(helper, cat, player, -1.0, 0.0, 25);
            SnowcatGameTests.check(helper, everything(helper).equals(before),
                    "groomed going backwards");
            // Turning on the spot must not groom either.
            drive(helper, cat, player, 0.0, 1.0, 30);
            drive(helper, cat, player, 0.0, -1.0, 30);
            SnowcatGameTests.check(helper, everything(helper).equals(before),
                    "groomed turning on the spot");
            // This final forward drive must change something, which proves the groomer really was
            // on during the reverse and turning checks above.
            drive(helper, cat, player, 1.0, 0.0, 15);
            SnowcatGameTests.check(helper, !everything(helper).equals(before),
                    "never groomed at all");
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void snowBlocksAndPowderBecomeGroomed(GameTestHelper helper) {
        // A uniform depth of 8 gives one full block at y 2 in every column. Bands at z 8 to 12 and
        // z 16 to 20 are then replaced by two other block kinds.
        strip(helper, 3, 7, 2, 31, (x, z) -> 8);
        for (int x = 4; x <= 6; x++) {
            for (int z = 8; z <= 12; z++) {
                helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_50127_);
                helper.m_177245_(new BlockPos(x, 2, z + 8), Blocks.f_152499_);
            }
        }
        player(helper, player -> {
            // The total is taken after the replacement, so whatever eighths SnowStacks gives the
            // placed blocks must survive the pass.
            int snow = total(helper);
            pass(helper, player, 5.5);
            allGroomed(helper, 4, 6, 2, 31);
            SnowcatGameTests.check(helper, total(helper) == snow,
                    "snow went from " + snow + " to " + total(helper));
        });
        SnowcatGameTests.done(helper);
    }

    /**
     * Hands each band along the strip, at x 5.5, to the given consumer as a grooming run to make.
     */
    private static void bands(GameTestHelper helper, ServerPlayer player, int first, int last,
            int width, BiConsumer<Integer, Runnable> each) {
        // For each z the structure-relative point (5.5, 2.5, z + 0.5) is turned into world
        // coordinates. The consumer receives a Runnable that grooms one band there at yaw 0, with
        // COMPACT size and the given width, and decides when to run it, which is how the timing
        // test wraps each call.
        for (int z = first; z <= last; z++) {
            var at = helper.m_177227_(new Vec3(5.5, 2.5, z + 0.5));
            each.accept(z, () -> CatGrooming.band(player, null, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F,
                    CatSize.COMPACT, width));
        }
    }

    @GameTest(m_177046_ = "lift")
    public static void leavesBareCoveredAndForbiddenSpots(GameTestHelper helper) {
        strip(helper, 3, 7, 2, 31, ROUGH);
        // Clears column 4,10 to bare ground. Column 5,14 gets one full block, and a block is then
        // set above it at y 3 to cover it.
        lay(helper, 4, 10, 0);
        lay(helper, 5, 14, 8);
        helper.m_177245_(new BlockPos(5, 3, 14), Blocks.f_50081_);
        // The parked cat stands over z 21 to 23, which the check below requires to stay untouched.
        parked(helper, 5.5, 22.5);
        var claimed = helper.m_177449_(new BlockPos(6, 2, 28));
        // Cancels placement events whose x and z match the claimed column, comparing world
        // coordinates because claimed was converted with m_177449_.
        Consumer<BlockEvent.EntityPlaceEvent> claim = event -> {
            if (event.getPos().m_123341_() == claimed.m_123341_()
                    && event.getPos().m_123343_() == claimed.m_123343_()) {
                event.setCanceled(true);
            }
        };
        player(helper, player -> {
            var before = everything(helper);
            int snow = total(helper);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                    BlockEvent.EntityPlaceEvent.class, claim);
            // The listener sits on the global event bus, so the finally block removes it even if a
            // band throws, and it does not cancel placements in other tests.
            try {
                bands(helper, player, 7, 36, 3, (z, band) -> band.run());
            } finally {
                MinecraftForge.EVENT_BUS.unregister(claim);
            }
            var after = everything(helper);
            after.forEach((pos, state) -> {
                // The spared spots must be left exactly as they were.
                boolean spared = (pos.m_123341_() == 4 && pos.m_123343_() == 10)   // bare ground
                        || (pos.m_123341_() == 5 && pos.m_123343_() == 14)         // covered
                        || (pos.m_123341_() >= 4 && pos.m_123341_() <= 6
                                && pos.m_123343_() >= 21 && pos.m_123343_() <= 23)  // under the parked cat
                        || (pos.m_123341_() == 6 && pos.m_123343_() == 28);        // claimed
                // Only the spared positions must keep their state. Other positions may change.
                SnowcatGameTests.check(helper, !spared || before.get(pos) == state,
                        "changed " + pos + " to " + state);
            });
            // Requires a normal column to be groomed, so the spared spots did not survive merely
            // because nothing was groomed at all.
            SnowcatGameTests.check(helper, groomed(helper, 5, 8, 1), "nothing else was groomed");
            SnowcatGameTests.check(helper, total(helper) == snow,
                    "snow went from " + snow + " to " + total(helper));
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void nobodyIsBuried(GameTestHelper helper) {
        // Deep ridges on either side of the pig, shallow snow everywhere else.
        strip(helper, 3, 7, 2, 31, (x, z) -> z == 11 || z == 12 || z == 16 || z == 17 ? 14 : 4);
        // The pig stands at z 14, between the 14-eighth ridges at z 11 to 12 and 16 to 17, so
        // grooming those bands would move snow toward it.
        var pig = helper.m_177176_(EntityType.f_20510_, new BlockPos(5, 3, 14));
        pig.m_21557_(true);
        var at = helper.m_177227_(new Vec3(5.5, 2.5, 14.5));
        // The pig is moved to the world position of the column centre at y 2.5.
        pig.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        player(helper, player -> {
            var before = everything(helper);
            bands(helper, player, 12, 22, 3, (z, band) -> band.run());
            SnowcatGameTests.check(helper, !everything(helper).equals(before), "nothing was groomed");
            // Passes when the level reports the pig's box, adjusted by 0.001, as free. On failure
            // the message gives the pig's position and the depth of its column.
            SnowcatGameTests.check(helper, helper.m_177100_().m_45756_(
                    pig, pig.m_20191_().m_82406_(0.001)),
                    "the pig is in the snow at " + pig.m_20182_() + ", depth "
                            + depth(helper, 5, 14));
        });
        // The pig is removed after the check has run.
        pig.m_146870_();
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void theGroomerStartsOffForEveryDriver(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        var cat = parked(helper, 5.5, 10.5);
        // Requests three players. Player 0 boards first and so drives, player 1 boards as a
        // passenger, and player 2 never boards.
        SnowcatGameTests.players(helper, 3, players -> {
            var driver = players.get(0);
            driver.m_20329_(cat);
            players.get(1).m_20329_(cat);
            SnowcatGameTests.check(helper, !cat.groomer(), "on to begin with");
            // Only the driver may work the switch.
            var on = new CatControlPacket(cat.m_19879_(), CatControl.GROOMER);
            SnowcatGameTests.check(helper, !CatDriving.control(players.get(1), on) && !cat.groomer(),
                    "a passenger turned it on");
            SnowcatGameTests.check(helper, !CatDriving.control(players.get(2), on) && !cat.groomer(),
                    "a stranger turned it on");
            // Nor may the driver work the switch of a cat he is not riding.
            SnowcatGameTests.check(helper, !CatDriving.control(driver,
                    new CatControlPacket(cat.m_19879_() + 1000, CatControl.GROOMER)) && !cat.groomer(),
                    "another cat's switch turned it on");
            SnowcatGameTests.check(helper, CatDriving.control(driver, on) && cat.groomer(),
                    "the driver could not");
            // The groomer goes off when the driver gets out, and stays off for the next one.
            driver.m_8127_();
            SnowcatGameTests.check(helper, !cat.groomer(), "still on with no driver");
            // The same player boards again and must find the groomer off.
            driver.m_20329_(cat);
            SnowcatGameTests.check(helper, !cat.groomer(), "on for the next driver");
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void measureGroomingFiveWide(GameTestHelper helper) {
        // Times each five-wide band over a rough strip.
        strip(helper, 2, 8, 4, 43, ROUGH);
        player(helper, player -> {
            // An array is used so the lambda can update the totals. The counters are total
            // nanoseconds, worst nanoseconds and number of bands.
            long[] times = new long[3];   // total ns, worst ns, passes
            bands(helper, player, 9, 45, 5, (z, band) -> {
                long start = System.nanoTime();
                band.run();
                long took = System.nanoTime() - start;
                times[0] += took;
                times[1] = Math.max(times[1], took);
                times[2]++;
            });
            // Converts to milliseconds per band. z 9 to 45 gives 37 bands, so a total of
            // 740,000,000 ns is a mean of 20 ms.
            double mean = times[0] / 1e6 / times[2];
            LogUtils.getLogger().info("snowcat grooming 5 wide: %d passes, mean %.1f ms, worst %.1f ms"
                    .formatted(times[2], mean, times[1] / 1e6));
            // Columns 3 and 7 lie two columns either side of the centre at x 5, so both being
            // groomed shows the band reached five columns wide.
            SnowcatGameTests.check(helper, groomed(helper, 3, 20, 1) && groomed(helper, 7, 20, 1),
                    "not five wide");
            SnowcatGameTests.check(helper, mean <= 50.0, "a pass takes " + mean + " ms");
        });
        SnowcatGameTests.done(helper);
    }
}
