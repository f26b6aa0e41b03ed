/*
 * Game tests that drive the ski and snowboard code on a live test server and check the outcome
 * through SkiData, SkiMovement, Terrain and item state. Each test first lays out terrain with
 * snow, floor, rideStairs or slopedSnow. It then hands a freshly joined player holding skis to its
 * body through withSkier, which removes that player again afterwards. Riding tests step the
 * physics by hand with SkiMovement.tick and feed each returned Motion into the next call, while
 * wear, crash and clip tests go through item use, SkiData.acceptPose and the player's own tick.
 * Positions are given relative to the test structure: place, moveAndTick and depthAt convert them
 * to world coordinates, and relativeZ and relativeY convert back. place clips the gear on itself
 * and a second use takes it off again, so tests that call place do not call use first.
 */
package dev.sytalio.common;

import dev.sytalio.SytaLio;
import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.common.snow.SnowWorld;
import dev.sytalio.item.BoardItem;
import dev.sytalio.net.SkiPosePacket;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.HeightLookup;
import dev.sytalio.ski.Plant;
import dev.sytalio.ski.SkiInput;
import dev.sytalio.ski.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** In-game tests; they run on a game test server. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SkiGameTests {
    // --- Clipping on and off ---------------------------------------------

    private static void withSkier(GameTestHelper helper, String design, Consumer<ServerPlayer> body) {
        // Each test gets its own joined player, so clip state, inventory and health never carry
        // over from one test to the next.
        ServerPlayer player = mockPlayer(helper);
        try {
            // The start spot is given relative to the test structure and converted to world
            // coordinates by the helper, the same conversion relativeZ and relativeY undo later.
            player.m_20219_(helper.m_177227_(new Vec3(1.5, 1.0, 1.5)));
            ItemStack skis = new ItemStack(SytaLio.SKIS.get());
            // An empty design leaves the tag unset.
            if (!design.isEmpty()) skis.m_41784_().m_128359_("Design", design);
            // The stack must sit in the main hand because use always acts on the main-hand item.
            player.m_21008_(InteractionHand.MAIN_HAND, skis);
            body.accept(player);
        } finally {
            // This sits in finally, so the joined player is taken out again even when the body
            // throws, and a failed test does not leave a player behind for the next one.
            player.f_8924_.m_6846_().m_11286_(player);
        }
        // This is reached only when the body returns without throwing.
        helper.m_177412_();
    }

    /**
     * Shared by withSkier and cloneKeepsClipUnlessDeath, so both players in that test join the
     * same way.
     */
    private static ServerPlayer mockPlayer(GameTestHelper helper) { return TestPlayers.join(helper); }

    private static void use(ServerPlayer player) {
        // Applies the main-hand stack as a use from the main hand on the player's own level. The
        // tests below show what that does: on skis it toggles the clip, and on a board while
        // sneaking it flips the stance.
        player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
    }

    private static void check(GameTestHelper helper, boolean ok, String message) {
        // Nothing is reported when ok is true, so a test with no failing check reports nothing
        // from here.
        if (!ok) helper.m_177284_(message);
    }

    @GameTest(m_177046_ = "empty")
    public static void useTogglesClip(GameTestHelper helper) {
        // An empty design leaves the skis without a Design tag, which shows that clipping on does
        // not need one.
        withSkier(helper, "", player -> {
            use(player);
            check(helper, SkiData.isClipped(player), "first use should clip on");
            use(player);
            check(helper, !SkiData.isClipped(player), "second use should take off");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void designReachesVisual(GameTestHelper helper) {
        // The design string set on the item must reach the visual state after a single use.
        withSkier(helper, "abc", player -> {
            use(player);
            check(helper, SkiData.visual(player).design().equals("abc"), "design should be abc");
            check(helper, SkiData.visual(player).gear() == Gear.SKIS, "gear should be skis");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void switchingGearReplaces(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            // The board replaces the skis in the main hand while they are still clipped on, and
            // the next use must swap the worn gear rather than only take the skis off.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SNOWBOARD.get()));
            use(player);
            check(helper, SkiData.visual(player).gear() == Gear.SNOWBOARD, "should now ride the board");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void sneakUseTogglesStance(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SNOWBOARD.get()));
            // The sneak flag changes what use does on a board. The first use only flips the stance
            // on the held stack, the second use without sneaking clips the board on as goofy, and
            // the third use while sneaking flips the worn stance back and stays clipped.
            player.m_20260_(true);
            use(player);
            check(helper, !SkiData.isClipped(player), "sneak use must not clip on");
            check(helper, BoardItem.goofy(player.m_21205_()), "stance should be goofy");
            player.m_20260_(false);
            use(player);
            check(helper, SkiData.visual(player).goofy(), "worn board should be goofy");
            player.m_20260_(true);
            use(player);
            check(helper, SkiData.visual(player).gear() == Gear.SNOWBOARD, "should stay clipped");
            check(helper, !SkiData.visual(player).goofy(), "worn stance should switch back");
        });
    }

    @GameTest(m_177046_ = "run")
    public static void boardRidesWithBoardHandling(GameTestHelper helper) {
        // A flat snow floor of height 1 has its surface at y 2, which is where place puts the
        // rider.
        snow(helper, z -> 1);
        withSkier(helper, "", player -> {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SNOWBOARD.get()));
            place(helper, player, 2, 0.0);
            // One tick from rest with a turn input of 90 must move the board's yaw by exactly 4,
            // less than the 10 a ski turn reaches in insidePoleTurnsFasterForAWhile.
            var motion = SkiMovement.tick(player, SkiMovement.Motion.start(0f),
                    new SkiInput(90f, 0f, false, false));
            check(helper, Math.abs(motion.state().skiYaw() - 4f) < 1e-3, "yaw " + motion.state().skiYaw());
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void losingSkisUnclips(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            // The clip is checked during the player's tick. With the skis still in hand after one
            // tick, the rider must stay clipped.
            player.m_9240_();
            check(helper, SkiData.isClipped(player), "skis still carried, should stay clipped");
            // Emptying the whole inventory and ticking again must unclip the rider, because the
            // worn skis are no longer carried.
            player.m_150109_().m_6211_();
            player.m_9240_();
            check(helper, !SkiData.isClipped(player), "skis gone, should unclip");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void deathUnclips(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            // Death from a damage source taken from the player's own damage sources must clear the
            // clip state.
            player.m_6667_(player.m_269291_().m_269264_());
            check(helper, !SkiData.isClipped(player), "death should unclip");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void cloneKeepsClipUnlessDeath(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            // A second player joins only to receive the first player's state, and it is removed in
            // its own finally, apart from withSkier's cleanup of the first player.
            ServerPlayer copy = mockPlayer(helper);
            try {
                // The copy is made with the flag true, and the check's message treats that case as
                // a copy that is not caused by death.
                copy.m_9015_(player, true);
                check(helper, SkiData.isClipped(copy), "a non-death copy should stay clipped");
            } finally {
                copy.f_8924_.m_6846_().m_11286_(copy);
            }
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void stepHeightFollowsClip(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            // The baseline is read before clipping, so the check adds exactly 0.5 to whatever step
            // height the player starts with rather than expecting a fixed value.
            float before = player.getStepHeight();
            use(player);
            // The step height only changes during a player tick, so a tick follows each use before
            // the check.
            player.m_9240_();
            check(helper, Math.abs(player.getStepHeight() - before - 0.5f) < 0.0001,
                    "clipped step height " + player.getStepHeight() + " from " + before);
            use(player);
            player.m_9240_();
            check(helper, Math.abs(player.getStepHeight() - before) < 0.0001,
                    "unclipped step height " + player.getStepHeight() + " from " + before);
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void invalidPoseDropped(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            // A pose sent while unclipped is refused, a NaN yaw is refused even after clipping,
            // and only then is a valid pose accepted and stored. In the stored pose, yaw 10 and
            // the second flag appear as skiYaw and braking.
            check(helper, !SkiData.acceptPose(player, new SkiPosePacket(10f, false, false, false, Plant.NONE, 0f)),
                    "unclipped pose");
            use(player);
            check(helper, !SkiData.acceptPose(player, new SkiPosePacket(Float.NaN, false, false, false, Plant.NONE, 0f)),
                    "NaN pose");
            check(helper, SkiData.acceptPose(player, new SkiPosePacket(10f, true, false, false, Plant.NONE, 0f)),
                    "valid pose");
            check(helper, SkiData.visual(player).skiYaw() == 10f && SkiData.visual(player).braking(),
                    "pose stored");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void skierStandsOnPowderSnow(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            // The check's messages give the rule: without gear the rider sinks into powder snow,
            // and once clipped the same check must pass.
            check(helper, !PowderSnowBlock.m_154255_(player), "bare feet should sink");
            use(player);
            check(helper, PowderSnowBlock.m_154255_(player), "skis should float");
        });
    }

    // --- Riding -----------------------------------------------------------

    private static void snow(GameTestHelper helper, java.util.function.IntUnaryOperator height) {
        // Builds 30 rows along z and 5 columns across x, with two snow blocks per column at y and
        // y - 1, so the surface a rider stands on is y + 1. For example, z -> 15 - z / 2 uses
        // integer division: rows 0 and 1 sit at 15, rows 2 and 3 at 14, and so on, which makes a
        // one-block step every two rows.
        for (int z = 0; z < 30; z++) for (int x = 0; x < 5; x++) {
            int y = height.applyAsInt(z);
            helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50127_);
            helper.m_177245_(new BlockPos(x, y - 1, z), Blocks.f_50127_);
        }
    }

    /** Clips the skis on and puts the skier on the ground at (2.5, y, 2.5), moving along z at the given speed. */
    private static void place(GameTestHelper helper, ServerPlayer player, double y, double speed) {
        // The clip has to be in place before the tick below so that the clipped state applies to
        // the later SkiMovement ticks.
        use(player);
        player.m_9240_();
        Vec3 at = helper.m_177227_(new Vec3(2.5, y, 2.5));
        // Setting position and rotation together resets the facing to 0, so every run starts
        // heading the same way.
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        player.m_6853_(true);
        // Only the z component carries the speed, so a speed of 0 puts the rider at rest on the
        // surface.
        player.m_20334_(0.0, -0.0784, speed);
    }

    private static double relativeZ(GameTestHelper helper, ServerPlayer player) {
        // Subtracting the world position of the structure origin turns the rider's world z back
        // into the same relative frame the terrain is built in.
        return player.m_20189_() - helper.m_177227_(Vec3.f_82478_).f_82481_;
    }

    private static double relativeY(GameTestHelper helper, ServerPlayer player) {
        return player.m_20186_() - helper.m_177227_(Vec3.f_82478_).f_82480_;
    }

    /**
     * A shared input with no turn, no brake and no push, for runs that only let the slope act.
     */
    private static final SkiInput STRAIGHT = new SkiInput(0f, 0f, false, false);

    @GameTest(m_177046_ = "run")
    public static void ridesDownStairsWithoutLeavingTheGround(GameTestHelper helper) {
        // Stairs of one block every two rows, from y 15 at the top. The loop stops at relative z
        // 22 or after 80 ticks, and every tick must keep the rider grounded, below half a block of
        // fall distance and without a crash.
        snow(helper, z -> 15 - z / 2);
        withSkier(helper, "", player -> {
            place(helper, player, 15, 0.0);
            var motion = SkiMovement.Motion.start(0f);
            for (int tick = 0; tick < 80 && relativeZ(helper, player) < 22; tick++) {
                motion = SkiMovement.tick(player, motion, STRAIGHT);
                check(helper, player.m_20096_(), "airborne on tick " + tick
                        + " at z " + relativeZ(helper, player));
                check(helper, player.f_19789_ < 0.5f, "fall distance " + player.f_19789_);
                check(helper, motion.crashTicks() == 0, "crashed on stairs");
            }
            // The run must actually reach z 22, so a rider that stays grounded by stalling still
            // fails.
            check(helper, relativeZ(helper, player) >= 22, "only reached z " + relativeZ(helper, player));
        });
    }

    @GameTest(m_177046_ = "run")
    public static void staysOnSteepStairsFromRest(GameTestHelper helper) {
        // rideStairs takes the block, the drop per row and the starting speed. The variants below
        // cover rest, speed and top speed on snow and ice, with and without a crouch.
        rideStairs(helper, Blocks.f_50127_, 1.0, 0.0);
    }

    @GameTest(m_177046_ = "run")
    public static void staysOnSteepStairsAtSpeed(GameTestHelper helper) {
        rideStairs(helper, Blocks.f_50127_, 1.0, 0.8);
    }

    @GameTest(m_177046_ = "run")
    public static void staysOnSteepStairsAtTopSpeed(GameTestHelper helper) {
        rideStairs(helper, Blocks.f_50127_, 1.0, 1.4);
    }

    @GameTest(m_177046_ = "run")
    public static void staysOnGentleStairsAtTopSpeed(GameTestHelper helper) {
        rideStairs(helper, Blocks.f_50127_, 0.5, 1.4);
    }

    @GameTest(m_177046_ = "run")
    public static void staysOnSteepIceStairsAtTopSpeed(GameTestHelper helper) {
        rideStairs(helper, Blocks.f_50354_, 1.0, 1.75);
    }

    @GameTest(m_177046_ = "run")
    public static void staysOnGentleIceStairsAtTopSpeed(GameTestHelper helper) {
        rideStairs(helper, Blocks.f_50354_, 0.5, 1.75);
    }

    @GameTest(m_177046_ = "run")
    public static void tuckedStaysOnSteepStairs(GameTestHelper helper) {
        rideStairs(helper, Blocks.f_50127_, 1.0, 1.75, true);
    }

    @GameTest(m_177046_ = "run")
    public static void tuckedStaysOnSteepIceStairs(GameTestHelper helper) {
        rideStairs(helper, Blocks.f_50354_, 1.0, 2.1875, true);
    }

    @GameTest(m_177046_ = "run")
    public static void pushingAndPolingBarelyClimbAHill(GameTestHelper helper) {
        // The ground stays flat at y 1 up to row 4, then climbs one block every two rows: rows 5
        // and 6 at 2, rows 7 and 8 at 3.
        snow(helper, z -> 1 + Math.max(0, z - 3) / 2);
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.0);
            var motion = SkiMovement.Motion.start(0f);
            for (int tick = 0; tick < 100; tick++) {
                // Pushes on every tick and plants both poles on ticks 0, 13, 26 and so on, which
                // is eight plants in 100 ticks.
                motion = SkiMovement.tick(player, motion, new SkiInput(0f, 0f, false, true),
                        tick % 13 == 0 ? Plant.BOTH : Plant.NONE);
            }
            // Pushing and poling must not carry the rider far up the hill.
            check(helper, relativeZ(helper, player) < 11, "climbed to z " + relativeZ(helper, player));
        });
    }

    @GameTest(m_177046_ = "run")
    public static void pushingStillGetsUpASingleStep(GameTestHelper helper) {
        // A single one-block step at row 4. Pushing alone must carry the rider past z 6 and onto
        // the upper surface at y 3, with 2.99 leaving room for rounding.
        snow(helper, z -> z < 4 ? 1 : 2);
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.0);
            var motion = SkiMovement.Motion.start(0f);
            // The loop stops at z 6.5 so a rider that has already climbed is not pushed on for the
            // rest of the 100 ticks.
            for (int tick = 0; tick < 100 && relativeZ(helper, player) < 6.5; tick++) {
                motion = SkiMovement.tick(player, motion, new SkiInput(0f, 0f, false, true));
            }
            check(helper, relativeZ(helper, player) > 6 && relativeY(helper, player) > 2.99,
                    "stuck at z " + relativeZ(helper, player) + " y " + relativeY(helper, player));
        });
    }

    @GameTest(m_177046_ = "run")
    public static void crouchingTucks(GameTestHelper helper) {
        snow(helper, z -> 1);
        withSkier(helper, "", player -> {
            // First run: 15 upright ticks from z 2.5 at speed 1.0.
            place(helper, player, 2, 1.0);
            var upright = SkiMovement.Motion.start(0f);
            for (int i = 0; i < 15; i++)
                upright = SkiMovement.tick(player, upright, STRAIGHT);
            // Position and velocity are set back to the same start before the crouched run, so
            // both runs differ only in the crouch and their speeds can be compared.
            Vec3 at = helper.m_177227_(new Vec3(2.5, 2, 2.5));
            player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            player.m_20334_(0.0, -0.0784, 1.0);
            player.m_20260_(true);
            // A fresh Motion is needed too, otherwise the crouched run would inherit the upright
            // run's state.
            var tucked = SkiMovement.Motion.start(0f);
            for (int i = 0; i < 15; i++)
                tucked = SkiMovement.tick(player, tucked, STRAIGHT);
            // The tuck must end more than 0.03 faster than the upright run.
            check(helper, tucked.state().speed() > upright.state().speed() + 0.03,
                    "tuck " + tucked.state().speed() + " upright " + upright.state().speed());
        });
    }

    @GameTest(m_177046_ = "run")
    public static void brakingWhileCrouchedBrakesInFull(GameTestHelper helper) {
        snow(helper, z -> 1);
        withSkier(helper, "", player -> {
            // Crouching must not weaken the brake.
            place(helper, player, 2, 0.8);
            player.m_20260_(true);
            // One tick with the brake input while crouched must turn the skis to a yaw of exactly
            // 25, the same result as without the crouch.
            var motion = SkiMovement.tick(player, SkiMovement.Motion.start(0f),
                    new SkiInput(0f, 1f, true, false));
            check(helper, Math.abs(motion.state().skiYaw() - 25f) < 1e-3,
                    "yaw " + motion.state().skiYaw());
        });
    }

    private static void rideStairs(GameTestHelper helper, Block block, double fall, double speed) {
        // Defaults to riding upright.
        rideStairs(helper, block, fall, speed, false);
    }

    private static void rideStairs(GameTestHelper helper, Block block, double fall, double speed,
            boolean crouched) {
        for (int z = 0; z < 30; z++) {
            // The top three rows (z 0 to 2) stay at y 16, then each row drops by fall blocks,
            // truncated, and the ground never goes below y 1. With fall 1.0, row 3 is at 15 and
            // row 17 reaches 1. With fall 0.5, row 3 truncates to 16 and row 29 is still at 3.
            int y = Math.max(1, 16 - (int) (Math.max(0, z - 2) * fall));
            for (int x = 0; x < 5; x++) {
                helper.m_177245_(new BlockPos(x, y, z), block);
                helper.m_177245_(new BlockPos(x, y - 1, z), block);
            }
        }
        // The finish line is where the steep stairs bottom out (row 17). The gentle stairs never
        // bottom out within 30 rows, so their run is checked up to row 27 instead.
        double end = fall == 1.0 ? 17 : 27;
        withSkier(helper, "", player -> {
            // y 17 is the top of the row-0 block at 16, so the rider starts standing at the head
            // of the stairs.
            place(helper, player, 17, speed);
            // Set after place, because place's tick would otherwise run before the crouch is
            // applied.
            player.m_20260_(crouched);
            var motion = SkiMovement.Motion.start(0f);
            for (int tick = 0; tick < 120 && relativeZ(helper, player) < end; tick++) {
                motion = SkiMovement.tick(player, motion, STRAIGHT);
                check(helper, player.m_20096_(), "airborne on tick " + tick
                        + " at z " + relativeZ(helper, player) + " speed " + motion.state().speed());
                check(helper, motion.crashTicks() == 0, "crashed on stairs");
            }
            check(helper, relativeZ(helper, player) >= end,
                    "only reached z " + relativeZ(helper, player));
        });
    }

    @GameTest(m_177046_ = "run")
    public static void grazingAWallOnTheOtherSideKeepsSpeed(GameTestHelper helper) {
        snow(helper, z -> 1);
        for (int z = 0; z < 30; z++) {
            // A stone wall three blocks high along x 3, just beside the lane the rider starts in
            // at x 2.5.
            for (int y = 2; y <= 4; y++) helper.m_177245_(new BlockPos(3, y, z), Blocks.f_50069_);
        }
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.8);
            player.m_20334_(0.2, -0.0784, 0.8); // drifts sideways into the wall
            var motion = SkiMovement.Motion.start(0f);
            for (int tick = 0; tick < 10; tick++) {
                motion = SkiMovement.tick(player, motion, STRAIGHT);
                check(helper, motion.crashTicks() == 0, "grazing counted as a crash");
            }
            // Grazing must not cost more than the drop from 0.8 to 0.5 over the ten ticks.
            check(helper, motion.state().speed() > 0.5, "slowed to " + motion.state().speed());
        });
    }

    // --- Falling ----------------------------------------------------------

    @GameTest(m_177046_ = "run")
    public static void jumpingDownASlopeIsSoft(GameTestHelper helper) {
        snow(helper, z -> 15 - z / 2);
        withSkier(helper, "", player -> {
            // Clipping on here with use, not place, because fall moves the rider itself.
            use(player);
            // Takes off at y 15 on row 2 and lands at y 5 on row 22, both on the slope's surface
            // (rows 2 and 22 have blocks at 14 and 4). A reported fall of 10 must be cut to at
            // most 3.
            float felt = fall(helper, player, 15, 2.5, 5, 22.5, 10f);
            check(helper, felt <= 3f, "felt a fall of " + felt);
        });
    }

    @GameTest(m_177046_ = "run")
    public static void droppingOffACliffStillHurts(GameTestHelper helper) {
        // The upper floor at 12 ends after row 9, and rows from 10 on sit at 2, so the surfaces
        // are y 13 and y 3.
        snow(helper, z -> z < 10 ? 12 : 2); // a ten-block drop at z 10
        withSkier(helper, "", player -> {
            use(player);
            // The landing is 10 blocks below the take-off on flat ground, and at least 9 of the 10
            // must still be felt.
            float felt = fall(helper, player, 13, 8.5, 3, 18.5, 10f);
            check(helper, felt >= 9f, "felt a fall of only " + felt);
        });
    }

    @GameTest(m_177046_ = "run")
    public static void fallsWithoutGearAreUnchanged(GameTestHelper helper) {
        snow(helper, z -> 15 - z / 2);
        withSkier(helper, "", player -> {
            // The rider is never clipped in this test, so the fall hook must hand back the full 10
            // unchanged.
            float felt = fall(helper, player, 15, 2.5, 5, 22.5, 10f);
            check(helper, felt == 10f, "felt " + felt);
        });
    }

    /** Ticks the rider at the take-off spot, moves them to the landing spot and returns the fall distance left by the fall hook. */
    private static float fall(GameTestHelper helper, ServerPlayer player,
            double fromY, double fromZ, double toY, double toZ, float distance) {
        // The take-off tick with the ground flag set lets the rider's state record the take-off
        // spot before the teleport to the landing spot.
        moveAndTick(helper, player, fromY, fromZ, true);
        Vec3 to = helper.m_177227_(new Vec3(2.5, toY, toZ));
        player.m_7678_(to.f_82479_, to.f_82480_, to.f_82481_, 0f, 0f);
        float[] result = net.minecraftforge.common.ForgeHooks.onLivingFall(player, distance, 1f);
        // A null result from the hook is counted as no fall felt. Otherwise the first element is
        // the distance the hook left in place.
        return result == null ? 0f : result[0];
    }

    // --- Anvil ------------------------------------------------------------

    @GameTest(m_177046_ = "empty")
    public static void ironRepairsNeverRunOut(GameTestHelper helper) {
        // Repeated repairs must stay possible and cheap.
        withSkier(helper, "abc", player -> {
            ItemStack skis = player.m_21205_().m_41777_();
            // Ten repairs in a row, each starting from the previous result and driven down to one
            // durability left, must all be offered, cost at most 4 and come out with full
            // durability and the design kept.
            for (int repair = 1; repair <= 10; repair++) {
                skis.m_41721_(skis.m_41776_() - 1); // one durability left
                AnvilMenu anvil = new AnvilMenu(0, player.m_150109_());
                // Slot 0 takes the damaged gear and slot 1 four of the repair material. The result
                // is read from slot 2 without taking it, so the cost is still the one the menu
                // worked out.
                anvil.m_38853_(0).m_5852_(skis);
                anvil.m_38853_(1).m_5852_(new ItemStack(Items.f_42416_, 4));
                ItemStack result = anvil.m_38853_(2).m_7993_();
                check(helper, !result.m_41619_(), "repair " + repair + " refused");
                check(helper, anvil.m_39028_() <= 4,
                        "repair " + repair + " costs " + anvil.m_39028_());
                check(helper, result.m_41773_() == 0 && BoardItem.design(result).equals("abc"),
                        "repair " + repair + " left damage " + result.m_41773_());
                // The next round starts from a copy of this result, so any cost the result carries
                // over adds up across rounds.
                skis = result.m_41777_();
            }
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void renamedPolesStillCount(GameTestHelper helper) {
        // A rename must not cost you your poles.
        withSkier(helper, "", player -> {
            // The main hand starts with skis, so holdsPoles must be false before the renamed poles
            // go in.
            check(helper, !SkiData.holdsPoles(player), "no poles yet");
            ItemStack poles = new ItemStack(SytaLio.SKI_POLES.get());
            poles.m_41714_(Component.m_237113_("Lucky sticks"));
            player.m_21008_(InteractionHand.MAIN_HAND, poles);
            check(helper, SkiData.holdsPoles(player), "renamed poles ignored");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void aCopyOfTheWornPairAlsoTakesThemOff(GameTestHelper helper) {
        // Using a copy of the worn pair takes the skis off just like the original.
        withSkier(helper, "", player -> {
            use(player);
            // The copy has the same item data as the worn pair but is a separate stack.
            ItemStack copy = player.m_21205_().m_41777_();
            player.m_150109_().f_35977_ = 5; // select the slot that gets the copy
            // With slot 5 selected and the copy placed there, the copy becomes the main-hand stack
            // that the next use acts on.
            player.m_150109_().m_6836_(5, copy);
            use(player);
            check(helper, !SkiData.isClipped(player), "using the copy should take the skis off");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void gearExplainsHowToTakeItOff(GameTestHelper helper) {
        // Only a non-empty tooltip is required, for both the skis and the snowboard.
        for (var item : java.util.List.of(SytaLio.SKIS.get(), SytaLio.SNOWBOARD.get())) {
            var lines = new java.util.ArrayList<net.minecraft.network.chat.Component>();
            item.m_7373_(new ItemStack(item), helper.m_177100_(), lines,
                    net.minecraft.world.item.TooltipFlag.f_256752_);
            check(helper, !lines.isEmpty(), "no tooltip on " + item);
        }
        // This test and loadsOnEveryForge47 do not go through withSkier, so each needs its own
        // closing helper call.
        helper.m_177412_();
    }

    // --- Snow layers and foot depth --------------------------------------

    @GameTest(m_177046_ = "run")
    public static void snowLayersCoverTheRidersFeet(GameTestHelper helper) {
        // A snow floor at y 1 gives a surface at 2, and the layer block at y 2 rests on it.
        floor(helper, Blocks.f_50127_); // one solid block under everything
        BlockPos layer = new BlockPos(2, 2, 3); // riders stand in z+3 at y 2
        withSkier(helper, "", player -> {
            helper.m_177245_(layer, Blocks.f_50125_);
            // One layer over feet at y 2 counts as 0.125 deep.
            check(helper, depthAt(helper, player, 2) == 0.125, "thin layer " + depthAt(helper, player, 2));
            helper.m_177252_(layer, Blocks.f_50125_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.SnowLayerBlock.f_56581_, 3));
            // With three layers the top is 0.375 above the block's base, so feet at 2.25 still
            // have 0.125 over them, and feet at 2.9 are above the layers and have none.
            check(helper, depthAt(helper, player, 2.25) == 0.125, "deep layer " + depthAt(helper, player, 2.25));
            check(helper, depthAt(helper, player, 2.9) == 0, "above the snow");
            // A full snow block underfoot does not count as depth.
            helper.m_177245_(layer, Blocks.f_50016_);
            check(helper, depthAt(helper, player, 2) == 0, "bare snow block");
            // A layer lying on stone counts too.
            helper.m_177245_(layer.m_7495_(), Blocks.f_50069_);
            helper.m_177245_(layer, Blocks.f_50125_);
            // The stone is placed before the layer, so the layer rests on stone when the depth is
            // read.
            check(helper, depthAt(helper, player, 2) == 0.125, "layer on stone");
        });
    }

    private static double depthAt(GameTestHelper helper, ServerPlayer player, double y) {
        Vec3 at = helper.m_177227_(new Vec3(2.5, y, 3.5));
        // Moves the rider to the centre of the block column holding the layer at the given height,
        // so the depth read reflects only that column and that height.
        player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        return Terrain.snowOverFeet(player);
    }

    // --- Does walking count as skiing? -----------------------------------

    @GameTest(m_177046_ = "run")
    public static void ridingIsNotWalking(GameTestHelper helper) {
        snow(helper, z -> 1);
        withSkier(helper, "", player -> {
            // A start speed of 0.6 on flat snow.
            place(helper, player, 2, 0.6);
            // The value is read after place, so only the ten SkiMovement ticks below can change
            // it.
            float walked = player.f_19787_;
            var motion = SkiMovement.Motion.start(0f);
            for (int tick = 0; tick < 10; tick++)
                motion = SkiMovement.tick(player, motion, STRAIGHT);
            check(helper, relativeZ(helper, player) > 6, "did not move");
            // Moving more than six blocks while the recorded value stays exactly the same shows
            // that ski movement is not counted as walking.
            check(helper, player.f_19787_ == walked,
                    "counted " + (player.f_19787_ - walked) + " as walking");
        });
    }

    // --- Ledges -----------------------------------------------------------

    @GameTest(m_177046_ = "run")
    public static void slowCrouchStopsAtALedgeAndStaysStopped(GameTestHelper helper) {
        // 0.18 is the slow case and fastCrouchRidesStraightOffALedge uses 0.60. The same crouched
        // ride must stop on the ledge in one case and go off it in the other.
        ledge(helper, 0.18, (player, motion) -> {
            player.m_20260_(true);
            for (int i = 0; i < 40; i++) motion = SkiMovement.tick(player, motion, STRAIGHT);
            // The upper surface is at 9, so staying above 8.9 means the rider never dropped off.
            check(helper, relativeY(helper, player) > 8.9, "went over the edge");
            check(helper, motion.state().speed() < 1e-6, "kept speed " + motion.state().speed());
            // Standing up must not throw us over either.
            player.m_20260_(false);
            // The rider stands up at the edge and gets one tick. It may creep forward by less than
            // 0.02 but must not be carried over.
            double z = relativeZ(helper, player);
            motion = SkiMovement.tick(player, motion, STRAIGHT);
            check(helper, relativeZ(helper, player) - z < 0.02, "thrown off on standing up");
        });
    }

    @GameTest(m_177046_ = "run")
    public static void fastCrouchRidesStraightOffALedge(GameTestHelper helper) {
        ledge(helper, 0.60, (player, motion) -> {
            player.m_20260_(true);
            for (int i = 0; i < 12; i++) motion = SkiMovement.tick(player, motion, STRAIGHT);
            // The edge is at z 10, so getting past 11 means the rider kept going over it.
            check(helper, relativeZ(helper, player) > 11, "stopped at z " + relativeZ(helper, player));
            check(helper, motion.state().speed() > 0.4, "lost speed " + motion.state().speed());
        });
    }

    @GameTest(m_177046_ = "run")
    public static void serverAllowsAFastCrouchedMove(GameTestHelper helper) {
        // Speed 0 so the single move below is the only motion.
        ledge(helper, 0.0, (player, motion) -> {
            player.m_20260_(true);
            double z = player.m_20189_();
            // A crouched move of 1.2 blocks in one go must not be held back.
            player.m_6478_(net.minecraft.world.entity.MoverType.PLAYER,
                    new net.minecraft.world.phys.Vec3(0.0, -0.0784, 1.2));
            check(helper, player.m_20189_() - z > 1.19, "held back to " + (player.m_20189_() - z));
        });
    }

    /** Puts the rider at the edge of a seven-block drop, moving at the given speed, and runs the body. */
    private static void ledge(GameTestHelper helper, double speed,
            java.util.function.BiConsumer<ServerPlayer, SkiMovement.Motion> body) {
        // Rows up to 9 sit at 8 (surface 9) and rows from 10 on sit at 1 (surface 2), a drop of
        // seven blocks at z 10.
        snow(helper, z -> z < 10 ? 8 : 1);
        withSkier(helper, "", player -> {
            place(helper, player, 9, speed);
            // This extra tick runs after place's own use and tick, before the move to the edge
            // spot.
            player.m_9240_();
            // Half a block from the edge, in the middle of the last upper row.
            Vec3 at = helper.m_177227_(new Vec3(2.5, 9, 9.5));
            player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            player.m_6853_(true);
            player.m_20334_(0.0, -0.0784, speed);
            // The body starts from a fresh Motion, so each ledge test begins without any state
            // from place's ticks.
            body.accept(player, SkiMovement.Motion.start(0f));
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void loadsOnEveryForge47(GameTestHelper helper) {
        // getConstructors lists only public constructors, so this passes only when the main mod
        // class has a public one with no parameters.
        check(helper, java.util.Arrays.stream(dev.sytalio.SytaLio.class.getConstructors())
                .anyMatch(c -> c.getParameterCount() == 0), "needs a no-argument constructor");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "run")
    public static void climbsASingleStep(GameTestHelper helper) {
        // A single one-block step at row 10, from a surface at 2 to one at 3.
        snow(helper, z -> z < 10 ? 1 : 2);
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.6);
            var motion = SkiMovement.Motion.start(0f);
            for (int tick = 0; tick < 30; tick++) {
                motion = SkiMovement.tick(player, motion, STRAIGHT);
                check(helper, motion.crashTicks() == 0, "a one block step is not a crash");
            }
            check(helper, relativeZ(helper, player) > 12, "stopped at z " + relativeZ(helper, player));
            // Ending within 0.01 of y 3 means the rider is on top of the step, not stuck against
            // its face.
            check(helper, Math.abs(relativeY(helper, player) - 3.0) < 0.01,
                    "y " + relativeY(helper, player));
        });
    }

    // --- Crashes ----------------------------------------------------------

    @GameTest(m_177046_ = "run")
    public static void wallKnocksOverAndMeasuresTheHit(GameTestHelper helper) {
        snow(helper, z -> 1);
        // A full-width stone wall three blocks high across row 10, directly in the rider's path.
        for (int x = 0; x < 5; x++) for (int y = 2; y <= 4; y++)
            helper.m_177245_(new BlockPos(x, y, 10), Blocks.f_50069_);
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.9);
            float health = player.m_21223_();
            var motion = SkiMovement.Motion.start(0f);
            int tick = 0;
            // Stops ticking on the first tick that reports a crash, or after 20 ticks.
            for (; tick < 20 && motion.crashTicks() == 0; tick++)
                motion = SkiMovement.tick(player, motion, STRAIGHT);
            // A fresh crash starts its counter at 30, and the speed must be zeroed in the same
            // tick.
            check(helper, motion.crashTicks() == 30, "no crash");
            check(helper, motion.state().speed() == 0, "still moving");
            double impact = motion.impact();
            check(helper, impact >= 0.5 && impact <= 2.5, "impact " + impact);
            double stoppedAt = relativeZ(helper, player);
            // Pushing and turning must not move a fallen rider.
            motion = SkiMovement.tick(player, motion, new SkiInput(180f, 0f, false, true));
            check(helper, relativeZ(helper, player) == stoppedAt, "moved while knocked over");
            // Thirty more ticks must bring crashTicks back to 0 and clear the stored impact.
            // Health is still unchanged at the end, so the ticks themselves do no damage.
            for (int i = 0; i < 30; i++) motion = SkiMovement.tick(player, motion, STRAIGHT);
            check(helper, motion.crashTicks() == 0, "never got up");
            check(helper, motion.impact() == 0, "impact remembered after getting up");
            check(helper, player.m_21223_() == health, "hurt by moving");
        });
    }

    /** A wall hit partway through a tick still counts as a crash. */
    @GameTest(m_177046_ = "run")
    public static void impactPartWayThroughATickStillCrashes(GameTestHelper helper) {
        snow(helper, z -> 1);
        for (int x = 0; x < 5; x++) for (int y = 2; y <= 4; y++)
            helper.m_177245_(new BlockPos(x, y, 10), Blocks.f_50069_);
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.78);
            // Starts 0.8 from the wall's face at z 10 with a speed of 0.78, so the wall is hit
            // partway through a tick and not at its start.
            Vec3 at = helper.m_177227_(new Vec3(2.5, 2, 9.2));
            player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            var motion = SkiMovement.Motion.start(0f);
            int tick = 0;
            // At most five ticks; a crash on any of them passes.
            for (; tick < 5 && motion.crashTicks() == 0; tick++)
                motion = SkiMovement.tick(player, motion, STRAIGHT);
            check(helper, motion.crashTicks() > 0, "no crash");
        });
    }

    @GameTest(m_177046_ = "run")
    public static void grazingAWallDoesNotCrash(GameTestHelper helper) {
        snow(helper, z -> 1);
        for (int z = 0; z < 30; z++) {
            // A wall along x 1 on the rider's other side, the mirror of the layout in
            // grazingAWallOnTheOtherSideKeepsSpeed.
            for (int y = 2; y <= 4; y++) helper.m_177245_(new BlockPos(1, y, z), Blocks.f_50069_);
        }
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.8);
            player.m_20334_(-0.2, -0.0784, 0.8); // drifts sideways into the wall
            var motion = SkiMovement.Motion.start(0f);
            for (int tick = 0; tick < 10; tick++) {
                motion = SkiMovement.tick(player, motion, STRAIGHT);
                check(helper, motion.crashTicks() == 0, "grazing counted as a crash");
            }
            // Passing z 8 within ten ticks shows the rider kept moving along the wall.
            check(helper, relativeZ(helper, player) > 8, "stopped at z " + relativeZ(helper, player));
        });
    }

    // --- Pole push --------------------------------------------------------

    @GameTest(m_177046_ = "run")
    public static void polePushMovesOnSnow(GameTestHelper helper) {
        snow(helper, z -> 1);
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.0);
            // A single tick with both poles planted from rest on snow must give more than 0.08
            // speed.
            var motion = SkiMovement.tick(player, SkiMovement.Motion.start(0f), STRAIGHT, Plant.BOTH);
            check(helper, motion.state().speed() > 0.08, "speed after push " + motion.state().speed());
        });
    }

    @GameTest(m_177046_ = "run")
    public static void polePushDoesNothingOffSnow(GameTestHelper helper) {
        // Eight rows of stone with no snow anywhere; the same push as on snow must leave the speed
        // exactly 0.
        for (int z = 0; z < 8; z++) for (int x = 0; x < 5; x++)
            helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.0);
            var motion = SkiMovement.tick(player, SkiMovement.Motion.start(0f), STRAIGHT, Plant.BOTH);
            check(helper, motion.state().speed() == 0, "speed after push " + motion.state().speed());
        });
    }

    @GameTest(m_177046_ = "run")
    public static void insidePoleTurnsFasterForAWhile(GameTestHelper helper) {
        snow(helper, z -> 1);
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.6);
            var right = new SkiInput(90f, 0f, false, false);
            // A pole planted on the inside of the turn speeds the turn up.
            var motion = SkiMovement.tick(player, SkiMovement.Motion.start(0f), right, Plant.RIGHT);
            check(helper, Math.abs(motion.state().skiYaw() - 10f) < 1e-3,
                    "first tick yaw " + motion.state().skiYaw());
            // Ticks 1 to 7 with no pole still turn at the boosted 10 a tick, so eight ticks in
            // total reach 80.
            for (int tick = 1; tick < 8; tick++)
                motion = SkiMovement.tick(player, motion, right, Plant.NONE);
            float boosted = motion.state().skiYaw();
            check(helper, Math.abs(boosted - 80f) < 1e-3, "boosted yaw " + boosted);
            // Boost spent: back to the normal rate.
            motion = SkiMovement.tick(player, motion, right, Plant.NONE);
            // The ninth tick must add no more than 5, showing the boost lasted exactly eight
            // ticks.
            check(helper, motion.state().skiYaw() - boosted < 5.001f, "boost did not end");
        });
    }

    // --- Surfaces ---------------------------------------------------------

    @GameTest(m_177046_ = "run")
    public static void keepsSlidingOnIce(GameTestHelper helper) {
        // A flat ice floor. Ten straight ticks from 0.8 must leave more than 0.7 of the speed.
        floor(helper, Blocks.f_50354_);
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.8);
            var motion = SkiMovement.Motion.start(0f);
            for (int tick = 0; tick < 10; tick++)
                motion = SkiMovement.tick(player, motion, STRAIGHT);
            check(helper, motion.state().speed() > 0.7, "speed on ice " + motion.state().speed());
        });
    }

    @GameTest(m_177046_ = "run")
    public static void polePushMovesOnIce(GameTestHelper helper) {
        // A second ice block. Poling must start the rider moving on it just as on snow.
        floor(helper, Blocks.f_50568_);
        withSkier(helper, "", player -> {
            place(helper, player, 2, 0.0);
            var motion = SkiMovement.tick(player, SkiMovement.Motion.start(0f), STRAIGHT, Plant.BOTH);
            check(helper, motion.state().speed() > 0.08, "speed after push " + motion.state().speed());
        });
    }

    private static void floor(GameTestHelper helper, Block block) {
        // A single layer at y 1, so its surface is at 2. Calling floor again swaps the surface for
        // the next phase of a test.
        for (int z = 0; z < 30; z++) for (int x = 0; x < 5; x++)
            helper.m_177245_(new BlockPos(x, 1, z), block);
    }

    // --- Durability -------------------------------------------------------

    @GameTest(m_177046_ = "run")
    public static void rockWearsGearMoreThanDirt(GameTestHelper helper) {
        // The same stack is read again after each slide, so the damage is cumulative.
        withSkier(helper, "", player -> {
            use(player);
            ItemStack skis = player.m_21205_();
            floor(helper, Blocks.f_50493_); // dirt
            // Each slide is six grounded positions 0.5 apart, and the damage from the stone phase
            // must be at least three times that from dirt.
            slide(helper, player, 0.5, 5);
            int dirt = skis.m_41773_();
            check(helper, dirt > 0, "dirt should wear");
            floor(helper, Blocks.f_50069_); // stone
            slide(helper, player, 0.5, 5);
            int rock = skis.m_41773_() - dirt;
            check(helper, rock >= dirt * 3, "rock " + rock + " dirt " + dirt);
        });
    }

    @GameTest(m_177046_ = "run")
    public static void wearIgnoresTheClientsGroundFlag(GameTestHelper helper) {
        // The client's ground flag is ignored; the server checks the ground itself.
        withSkier(helper, "", player -> {
            use(player);
            floor(helper, Blocks.f_50069_);
            for (int tick = 0; tick < 5; tick++)
                moveAndTick(helper, player, 2, 3.5 + tick * 0.5, false);
            check(helper, player.m_21205_().m_41773_() > 0, "no wear while on the ground");
        });
    }

    @GameTest(m_177046_ = "run")
    public static void airborneRidersTakeNoWear(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            floor(helper, Blocks.f_50069_);
            for (int tick = 0; tick < 5; tick++)
                moveAndTick(helper, player, 2.4, 3.5 + tick * 0.5, true);
            check(helper, player.m_21205_().m_41773_() == 0, "wore while airborne");
        });
    }

    @GameTest(m_177046_ = "run")
    public static void longStepsStillWear(GameTestHelper helper) {
        // Five blocks in one tick must still be charged.
        withSkier(helper, "", player -> {
            use(player);
            floor(helper, Blocks.f_50069_);
            moveAndTick(helper, player, 2, 3.5, true);
            // The second tick jumps five blocks from z 3.5 to 8.5 in one go.
            moveAndTick(helper, player, 2, 8.5, true);
            check(helper, player.m_21205_().m_41773_() > 0, "a long step went uncharged");
        });
    }

    /** Moves the rider, stops them, sets the ground flag the client would claim and ticks the player. */
    private static void moveAndTick(GameTestHelper helper, ServerPlayer player, double y, double z,
            boolean claimsGround) {
        Vec3 at = helper.m_177227_(new Vec3(2.5, y, z));
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        // Zeroing the velocity means the tick only sees the teleport, not any motion carried over.
        player.m_20334_(0.0, 0.0, 0.0);
        // This is the ground flag a client would have reported.
        player.m_6853_(claimsGround);
        player.m_9240_();
    }

    @GameTest(m_177046_ = "run")
    public static void snowIceAndWalkingDoNotWear(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            floor(helper, Blocks.f_50127_); // snow
            // Snow and ice floors at a riding speed of 0.8, then stone at 0.08, a pace counted as
            // walking. None of the three may add damage.
            slide(helper, player, 0.8, 5);
            floor(helper, Blocks.f_50354_); // ice
            slide(helper, player, 0.8, 5);
            floor(helper, Blocks.f_50069_); // stone, but walking
            slide(helper, player, 0.08, 5);
            check(helper, player.m_21205_().m_41773_() == 0,
                    "damage " + player.m_21205_().m_41773_());
        });
    }

    @GameTest(m_177046_ = "run")
    public static void creativeRidersTakeNoWear(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            // Creative mode is set after clipping on, and the stone slide must then leave the
            // stack undamaged.
            player.m_143403_(net.minecraft.world.level.GameType.CREATIVE);
            floor(helper, Blocks.f_50069_);
            slide(helper, player, 0.5, 5);
            check(helper, player.m_21205_().m_41773_() == 0, "creative gear wore");
        });
    }

    @GameTest(m_177046_ = "run")
    public static void wornOutGearComesOffAndIsKept(GameTestHelper helper) {
        // Worn out gear comes off but stays in the inventory.
        withSkier(helper, "abc", player -> {
            ItemStack skis = player.m_21205_();
            use(player);
            // Three durability left before sliding on stone.
            skis.m_41721_(skis.m_41776_() - 3);
            floor(helper, Blocks.f_50069_);
            slide(helper, player, 0.5, 5);
            check(helper, !SkiData.isClipped(player), "worn out gear should come off");
            // The same stack object must still be in the main hand and not empty, so wearing out
            // unclips the rider but does not break the item.
            check(helper, player.m_21205_() == skis && !skis.m_41619_(), "gear should be kept");
            // Wear stops with exactly one durability left.
            check(helper, skis.m_41773_() == skis.m_41776_() - 1, "damage " + skis.m_41773_());
            // Worn out gear cannot be clipped back on.
            use(player);
            check(helper, !SkiData.isClipped(player), "worn out gear must not clip on");
        });
    }

    @GameTest(m_177046_ = "run")
    public static void onlyTheWornPairWears(GameTestHelper helper) {
        // Spare skis in the pack take no wear.
        withSkier(helper, "", player -> {
            // spare first points at the starting skis, then is re-read from slot 5 so it refers to
            // the copy actually held in the inventory.
            ItemStack spare = player.m_21205_();
            ItemStack worn = new ItemStack(SytaLio.SKIS.get());
            player.m_150109_().m_6836_(5, spare.m_41777_());
            spare = player.m_150109_().m_8020_(5);
            player.m_21008_(InteractionHand.MAIN_HAND, worn);
            use(player);
            floor(helper, Blocks.f_50069_);
            // After clipping on the new pair, the selected slot is emptied and the worn pair moved
            // to slot 20, so it is no longer held while sliding.
            player.m_150109_().m_6836_(player.m_150109_().f_35977_, ItemStack.f_41583_);
            player.m_150109_().m_6836_(20, worn);
            slide(helper, player, 0.5, 5);
            // Wear must follow the stack that was clipped on, wherever it now sits, and leave the
            // spare in slot 5 untouched.
            check(helper, worn.m_41773_() > 0, "worn pair untouched");
            check(helper, spare.m_41773_() == 0, "spare pair damaged");
        });
    }

    // --- Repair -----------------------------------------------------------

    @GameTest(m_177046_ = "empty")
    public static void ironRepairsGearOnAnAnvil(GameTestHelper helper) {
        withSkier(helper, "abc", player -> {
            ItemStack skis = player.m_21205_().m_41777_();
            // One durability left, the same start as each round of ironRepairsNeverRunOut but done
            // only once.
            skis.m_41721_(skis.m_41776_() - 1);
            AnvilMenu anvil = new AnvilMenu(0, player.m_150109_());
            anvil.m_38853_(0).m_5852_(skis);
            anvil.m_38853_(1).m_5852_(new ItemStack(Items.f_42416_, 4));
            ItemStack result = anvil.m_38853_(2).m_7993_();
            check(helper, !result.m_41619_() && result.m_41773_() < skis.m_41773_(), "no repair");
            check(helper, BoardItem.design(result).equals("abc"), "design lost");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void twoPairsCannotBeMerged(GameTestHelper helper) {
        withSkier(helper, "abc", player -> {
            ItemStack first = player.m_21205_().m_41777_();
            // Both pairs carry damage 100 and the same design, the kind of input a merge would
            // normally use.
            first.m_41721_(100);
            ItemStack second = first.m_41777_();
            net.minecraft.world.inventory.CraftingContainer grid =
                    new net.minecraft.world.inventory.TransientCraftingContainer(player.f_36095_, 2, 2);
            grid.m_6836_(0, first);
            grid.m_6836_(1, second);
            // The grid has no matching recipe...
            check(helper, helper.m_177100_().m_7465_()
                    .m_44015_(RecipeType.f_44107_, grid, helper.m_177100_()).isEmpty(),
                    "grid merges gear");
            // ...and the grindstone does not combine the pairs either.
            net.minecraft.world.inventory.GrindstoneMenu grindstone =
                    new net.minecraft.world.inventory.GrindstoneMenu(0, player.m_150109_());
            // Copies go into the grindstone, so the grid check above still holds the original
            // stacks.
            grindstone.m_38853_(0).m_5852_(first.m_41777_());
            grindstone.m_38853_(1).m_5852_(second.m_41777_());
            check(helper, grindstone.m_38853_(2).m_7993_().m_41619_(), "grindstone merges gear");
        });
    }

    /** Starts the rider off the ground, then moves them along the floor by speed blocks a tick. */
    private static void slide(GameTestHelper helper, ServerPlayer player, double speed, int ticks) {
        // Start in the air above the floor.
        moveAndTick(helper, player, 5, 3.5, false);
        // The loop is inclusive, so ticks + 1 grounded positions are visited. For speed 0.5 and 5
        // ticks that is z 3.5, 4.0, up to 6.0.
        for (int tick = 0; tick <= ticks; tick++)
            moveAndTick(helper, player, 2, 3.5 + tick * speed, true);
    }

    // --- Fallen gear ------------------------------------------------------

    @GameTest(m_177046_ = "empty")
    public static void crashKnocksOffSkisAndPoles(GameTestHelper helper) {
        withSkier(helper, "crash-a", player -> {
            // Damage 7 on the worn pair lets the check after the crash recognise that same pair
            // among the drops.
            player.m_21205_().m_41721_(7); // a bit worn, to prove the durability survives
            use(player);
            // The worn skis are also placed in slot 5, so they stay in the pack after the main
            // hand is switched to poles.
            player.m_150109_().m_6836_(5, player.m_21205_()); // keep the skis in slot 5
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKI_POLES.get()));
            crash(player);
            List<ItemStack> dropped = takeDrops(helper, player);
            check(helper, !SkiData.isClipped(player), "should be off the skis");
            // Both the held poles and the pack skis must leave the inventory, which is then empty.
            check(helper, player.m_150109_().m_7983_(), "gear should have left the inventory");
            check(helper, dropped.stream().anyMatch(s -> s.m_150930_(SytaLio.SKIS.get())
                    && BoardItem.design(s).equals("crash-a") && s.m_41773_() == 7),
                    "skis not dropped intact");
            check(helper, dropped.stream().anyMatch(s -> s.m_150930_(SytaLio.SKI_POLES.get())),
                    "poles not dropped");
            // Dropping the gear unclips the rider but must not end the knocked-down state.
            check(helper, SkiData.visual(player).crashed(), "rider should still be down");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void aCrashLeavesPolesThatAreOnlyInThePack(GameTestHelper helper) {
        // Poles that are only in the pack stay there on a crash.
        withSkier(helper, "", player -> {
            use(player);
            player.m_150109_().m_6836_(5, new ItemStack(SytaLio.SKI_POLES.get()));
            // Clears any items lying near the rider first, so the second call sees only what the
            // crash dropped.
            takeDrops(helper, player);
            crash(player);
            List<ItemStack> dropped = takeDrops(helper, player);
            check(helper, dropped.stream().noneMatch(s -> s.m_150930_(SytaLio.SKI_POLES.get())),
                    "pack poles dropped");
            check(helper, player.m_150109_().m_8020_(5).m_150930_(SytaLio.SKI_POLES.get()),
                    "pack poles gone");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void boardCrashLeavesPoles(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SNOWBOARD.get()));
            use(player);
            player.m_150109_().m_6836_(5, new ItemStack(SytaLio.SKI_POLES.get()));
            takeDrops(helper, player);
            crash(player);
            List<ItemStack> dropped = takeDrops(helper, player);
            // Exactly one drop, the board, while the poles stay in slot 5.
            check(helper, dropped.size() == 1 && dropped.get(0).m_150930_(SytaLio.SNOWBOARD.get()),
                    "dropped " + dropped);
            check(helper, player.m_150109_().m_8020_(5).m_150930_(SytaLio.SKI_POLES.get()),
                    "poles should stay");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void creativeCrashKeepsGear(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            player.m_143403_(net.minecraft.world.level.GameType.CREATIVE);
            takeDrops(helper, player);
            crash(player);
            check(helper, takeDrops(helper, player).isEmpty(), "creative rider dropped gear");
            // In creative mode the crash drops nothing and the rider stays clipped.
            check(helper, SkiData.isClipped(player), "creative rider should stay clipped");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void oneCrashDropsOnce(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            // Skis in slot 4 and poles in the main hand are what a crash should drop; the poles in
            // slot 6 must stay.
            player.m_150109_().m_6836_(4, player.m_21205_());
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKI_POLES.get()));
            player.m_150109_().m_6836_(6, new ItemStack(SytaLio.SKI_POLES.get()));
            takeDrops(helper, player);
            crash(player);
            crash(player); // a repeated crash pose must not drop again
            List<ItemStack> dropped = takeDrops(helper, player);
            // Two crash poses in a row must yield exactly two drops, the skis and the held poles.
            check(helper, dropped.size() == 2, "dropped " + dropped);
            check(helper, player.m_150109_().m_8020_(6).m_150930_(SytaLio.SKI_POLES.get()),
                    "spare poles gone");
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void knockedDownRiderGetsUp(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            crash(player);
            takeDrops(helper, player);
            // Twenty-nine player ticks after the crash the rider is still down, and the thirtieth
            // gets them up, matching the crashTicks value of 30 seen in
            // wallKnocksOverAndMeasuresTheHit.
            for (int tick = 0; tick < 29; tick++) player.m_9240_();
            check(helper, SkiData.visual(player).crashed(), "got up early");
            player.m_9240_();
            check(helper, !SkiData.visual(player).crashed(), "never got up");
        });
    }

    private static void crash(ServerPlayer player) {
        // The default impact of 0.6 is enough to drop the gear. Tests that check damage pass their
        // own value.
        crash(player, 0.6f);
    }

    private static void crash(ServerPlayer player, float impact) {
        // The third flag marks the pose as a crash, and the last argument is the impact.
        SkiData.acceptPose(player, new SkiPosePacket(0f, false, true, false, Plant.NONE, impact));
    }

    /** Gets past the fresh-invulnerable window that follows login. */
    private static void settleIn(ServerPlayer player) {
        // Uses a different player tick call from the m_9240_ ticks used elsewhere in this class.
        for (int tick = 0; tick < 61; tick++) player.m_8119_();
    }

    @GameTest(m_177046_ = "empty")
    public static void crashingHurtsByHowHardTheHitWas(GameTestHelper helper) {
        // A crash hurts by the reported impact, and only once.
        withSkier(helper, "", player -> {
            use(player);
            // Without settling in, the crash damage could be blocked by the invulnerability after
            // login, and the health check would not measure the crash.
            settleIn(player);
            crash(player, 1.0f);
            takeDrops(helper, player);
            // An impact of 1.0 must leave the rider at exactly 13 health, within 0.01.
            check(helper, Math.abs(player.m_21223_() - 13f) < 0.01, "health " + player.m_21223_());
            check(helper, player.m_21225_() != null
                    && player.m_21225_().m_276093_(DamageTypes.f_268576_), "wrong kind of damage");
            // With the cooldown cleared, the cooldown cannot be what blocks damage from a second
            // crash.
            player.f_19802_ = 0; // clear the hurt cooldown
            crash(player, 1.0f);
            // The second crash pose arrives while the rider is still down and must not hurt again,
            // so health stays at 13.
            check(helper, Math.abs(player.m_21223_() - 13f) < 0.01, "hurt twice: " + player.m_21223_());
        });
    }

    @GameTest(m_177046_ = "empty")
    public static void creativeCrashDoesNotHurt(GameTestHelper helper) {
        withSkier(helper, "", player -> {
            use(player);
            player.m_143403_(GameType.CREATIVE);
            settleIn(player);
            crash(player, 1.5f);
            // Even an impact of 1.5 must leave a creative rider at full health.
            check(helper, player.m_21223_() == player.m_21233_(), "health " + player.m_21223_());
        });
    }

    /** Collects and removes the item stacks lying near the rider. */
    private static List<ItemStack> takeDrops(GameTestHelper helper, ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>();
        // Searches a box 1.5 blocks larger on each side than the rider's own.
        for (ItemEntity entity : helper.m_177100_().m_45976_(ItemEntity.class,
                player.m_20191_().m_82400_(1.5))) {
            // Copies the stack before removing the entity, so the returned list stays valid after
            // the entity is gone.
            stacks.add(entity.m_32055_().m_41777_());
            // Removing the entities means a later call returns only items dropped since this one.
            entity.m_146870_();
        }
        return stacks;
    }

    // --- Jumps ------------------------------------------------------------

    @GameTest(m_177046_ = "run")
    public static void leavesTheGroundOffACliff(GameTestHelper helper) {
        // Rows up to 8 sit at 8, so the upper surface at 9 ends at z 9, with the lower surface at
        // 2 beyond it.
        snow(helper, z -> z < 9 ? 8 : 1); // the ledge ends at z 9
        withSkier(helper, "", player -> {
            place(helper, player, 9, 0.6);
            var motion = SkiMovement.Motion.start(0f);
            // Ticks only while the rider is on the ground, so the loop ends on the first airborne
            // tick, or after 30.
            for (int tick = 0; tick < 30 && player.m_20096_(); tick++)
                motion = SkiMovement.tick(player, motion, STRAIGHT);
            check(helper, !player.m_20096_(), "never left the cliff");
            // The rider must not be pulled down onto the lower snow.
            check(helper, relativeY(helper, player) > 8.0, "was pulled down to y " + relativeY(helper, player));
        });
    }

    // --- Snow slopes ------------------------------------------------------

    /** Lays {@code length} rows of two stone blocks topped with slope snow of the given layers. */
    private static void slopedSnow(GameTestHelper helper, int length,
            java.util.function.IntBinaryOperator height, int layers) {
        for (int z = 0; z < length; z++) for (int x = 0; x < 5; x++) {
            // The operator gets both x and z, so slopes can tilt along either axis.
            int y = height.applyAsInt(x, z);
            helper.m_177245_(new BlockPos(x, y - 2, z), Blocks.f_50069_);
            helper.m_177245_(new BlockPos(x, y - 1, z), Blocks.f_50069_);
            // Two stone blocks fill y - 2 and y - 1 and the slope snow sits on top at y, so the
            // surface lies somewhere within block y.
            helper.m_177252_(new BlockPos(x, y, z), SlopeSnowBlock.of(layers, 0, false));
        }
    }

    /** The snow surface height at (u, v) within the given relative block. */
    private static double snowSurface(GameTestHelper helper, BlockPos relative, double u, double v) {
        BlockPos pos = helper.m_177449_(relative);
        // u and v are offsets within the block, added to its world x and z.
        return SnowWorld.surfaceAt(helper.m_177100_(), pos, pos.m_123341_() + u, pos.m_123343_() + v);
    }

    @GameTest(m_177046_ = "run")
    public static void skiHeightsFollowTheTrueSlope(GameTestHelper helper) {
        // The surface rises one block per row along z, and row 3 has its snow block at y 6.
        slopedSnow(helper, 8, (x, z) -> z + 3, 4);
        withSkier(helper, "", player -> {
            BlockPos snow = new BlockPos(2, 6, 3);
            BlockPos at = helper.m_177449_(snow);
            HeightLookup heights = SkiMovement.heights(player);
            // Samples the middle of the block in x, at a quarter and at three quarters along z.
            double near = heights.heightAt(at.m_123341_() + 0.5, at.m_123343_() + 0.25,
                    at.m_123342_() + 0.5).orElseThrow();
            double far = heights.heightAt(at.m_123341_() + 0.5, at.m_123343_() + 0.75,
                    at.m_123342_() + 0.5).orElseThrow();
            // Half a block further along z, the surface is half a block higher.
            check(helper, Math.abs(far - near - 0.5) < 1e-6, "rose " + (far - near));
            // Both match the snow surface.
            check(helper, Math.abs(near - snowSurface(helper, snow, 0.5, 0.25)) < 1e-6,
                    "near " + (near - at.m_123342_()));
            check(helper, Math.abs(far - snowSurface(helper, snow, 0.5, 0.75)) < 1e-6,
                    "far " + (far - at.m_123342_()));
        });
    }

    @GameTest(m_177046_ = "run")
    public static void skiingDownSlopedSnowPicksUpSpeed(GameTestHelper helper) {
        // The slope falls one block per row until it levels off at y 2 from row 13.
        slopedSnow(helper, 30, (x, z) -> Math.max(2, 15 - z), 4);
        withSkier(helper, "", player -> {
            // 13.9 puts the rider at the snow on row 2, whose snow block sits at y 13.
            place(helper, player, 13.9, 0.0);
            double start = relativeZ(helper, player);
            var motion = SkiMovement.Motion.start(0f);
            for (int tick = 0; tick < 20; tick++) {
                motion = SkiMovement.tick(player, motion, STRAIGHT);
                check(helper, motion.crashTicks() == 0, "crashed on tick " + tick);
            }
            double moved = relativeZ(helper, player) - start;
            net.minecraft.world.phys.Vec3 speed = player.m_20184_();
            check(helper, moved >= 4.0, "moved " + moved);
            // Horizontal speed is taken from the velocity's x and z only, so a falling rider does
            // not pass.
            check(helper, Math.hypot(speed.f_82479_, speed.f_82481_) > 0.2,
                    "speed " + Math.hypot(speed.f_82479_, speed.f_82481_));
        });
    }

    @GameTest(m_177046_ = "run")
    public static void snowRisingAboveItsBlockIsStillUnderfoot(GameTestHelper helper) {
        // Near this corner the snow surface rises above the block's own top.
        slopedSnow(helper, 5, (x, z) -> x + z + 3, 8);
        withSkier(helper, "", player -> {
            // Samples the snow in block (2, 7, 2) at its far corner, where the surface is above
            // that block's top.
            double y = snowSurface(helper, new BlockPos(2, 7, 2), 0.95, 0.95);
            Vec3 at = helper.m_177227_(new Vec3(2.95, 0, 2.95));
            // The x and z come from the helper conversion, but y is the surface height, which is
            // already a world coordinate.
            player.m_7678_(at.f_82479_, y, at.f_82481_, 0f, 0f);
            player.m_6853_(true);
            // Both SkiMovement.surface and Terrain.onSlick must treat a surface above the block's
            // top as snow underfoot.
            check(helper, SkiMovement.surface(player) == Surface.SNOW,
                    "surface " + SkiMovement.surface(player));
            check(helper, Terrain.onSlick(player), "not on snow");
        });
    }

    @GameTest(m_177046_ = "run")
    public static void skisShowAboveSlopedSnow(GameTestHelper helper) {
        slopedSnow(helper, 8, (x, z) -> z + 3, 4);
        withSkier(helper, "", player -> {
            double surface = snowSurface(helper, new BlockPos(2, 6, 3), 0.5, 0.5);
            Vec3 at = helper.m_177227_(new Vec3(2.5, 0, 3.5));
            // Feet 0.1 under the slope's surface must report exactly 0.1 of snow over them.
            player.m_7678_(at.f_82479_, surface - 0.1, at.f_82481_, 0f, 0f);
            double over = dev.sytalio.common.Terrain.snowOverFeet(player);
            check(helper, Math.abs(over - 0.1) < 1e-6, "sunk: " + over);    // sole through the surface
            player.m_7678_(at.f_82479_, surface + 0.1, at.f_82481_, 0f, 0f);
            // Feet 0.1 above the surface must report no depth at all.
            check(helper, Terrain.snowOverFeet(player) == 0, "above: " + Terrain.snowOverFeet(player));
        });
    }
}
