/*
 * Builds a 21 by 21 snow field three hundred blocks above the test origin and joins a survival
 * player. It then drives SkiDisplacing, either one shift at a time or tick by tick while the
 * player is moved by hand, and reads eighths back off the grid. Every test follows the same order:
 * field or rise lays the ground, survivor joins, the body runs inside try, TestPlayers.leave runs
 * in finally, and done wipes layers 0 to 6 before handing back to the helper. The field sits at
 * relative layer 2, so every read and write goes through sky, which adds SKY to y.
 */
package dev.sytalio.common.snow;

import dev.sytalio.SytaLio;
import dev.sytalio.common.SkiData;
import dev.sytalio.common.TestPlayers;
import dev.sytalio.net.SkiPosePacket;
import dev.sytalio.ski.Plant;
import dev.sytalio.snow.SkiDisplacePlan;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Real snow under a real body moving by hand, asserted on the grid: an
 * eighth taken is an eighth put down unless it is lost, the last eighth is
 * safe, packed snow gives way only to a hard move, and only play makes any of
 * it move at all. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SkiDisplacingGameTests {

    /**
     * Vertical offset that sky adds to every relative y, so relative height 2 is 302 in helper
     * coordinates.
     */
    private static final int SKY = 300;
    /**
     * Side length of the square field: x and z each run 0 to 20, giving 441 cells, so a field four
     * eighths deep totals 1764.
     */
    private static final int WIDE = 21;

    /**
     * Hands message to the helper only when ok is false; a passing check does nothing.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.m_177284_(message);
    }

    private static BlockPos sky(int x, int y, int z) {
        return new BlockPos(x, SKY + y, z);
    }

    /**
     * Turns a relative (x, y, z) into the position that SkiDisplacing and level reads take, first
     * through sky and then through the helper.
     */
    private static BlockPos abs(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177449_(sky(x, y, z));
    }

    /**
     * Always reads layer 2; stacks that spill into layer 3 are read directly with sky(x, 3, z)
     * where a test needs them.
     */
    private static BlockState block(GameTestHelper helper, int x, int z) {
        return helper.m_177232_(sky(x, 2, z));
    }

    private static int eighths(GameTestHelper helper, int x, int z) {
        return SnowStacks.eighths(block(helper, x, z));
    }

    /**
     * Clears layers 6 down to 2 over the whole square, then puts f_50069_ at layer 0 and f_50440_
     * at layer 1, and puts one snow block at layer 2 when depth is positive; with depth 0, layer 2
     * stays f_50016_.
     */
    private static void field(GameTestHelper helper, int depth, boolean packed) {
        for (int y = 6; y >= 2; y--) {
            for (int x = 0; x < WIDE; x++) {
                for (int z = 0; z < WIDE; z++) {
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
                }
            }
        }

        for (int x = 0; x < WIDE; x++) {
            for (int z = 0; z < WIDE; z++) {
                helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(sky(x, 1, z), Blocks.f_50440_);
                // Packed snow is laid with zero powder and loose snow with powder equal to its
                // layers, so field(helper, 4, true) gives 4 layers and 0 powder in every cell.
                if (depth > 0) {
                    helper.m_177252_(sky(x, 2, z),
                            SlopeSnowBlock.of(depth, packed ? 0 : depth, packed));
                }
            }
        }
        // Each entity in the field box other than a player is passed to m_146870_, so the sweep
        // leaves the joined test player alone.
        AABB area = new AABB(abs(helper, 0, 0, 0), abs(helper, WIDE, 6, WIDE));
        helper.m_177100_().m_6443_(Entity.class, area, entity -> !(entity instanceof Player))
                .forEach(Entity::m_146870_);
    }

    /**
     * Sets layers 6 down to 0 to f_50016_ and then calls m_177412_; tests call it after their
     * finally block, once the player has left.
     */
    private static void done(GameTestHelper helper) {
        for (int y = 6; y >= 0; y--) {
            for (int x = 0; x < WIDE; x++) {
                for (int z = 0; z < WIDE; z++) {
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * Sums layer 2 over all 441 cells; snow that spills into layer 3 is not counted.
     */
    private static int total(GameTestHelper helper) {
        int all = 0;
        for (int x = 0; x < WIDE; x++) for (int z = 0; z < WIDE; z++) all += eighths(helper, x, z);
        return all;
    }

    /**
     * Sets survival after joining; the spectator test switches the mode again afterwards.
     */
    private static ServerPlayer survivor(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    /**
     * Moves up to most eighths from the stack at column (x, z) one block along (dx, dz) and
     * returns how many were taken; hard decides whether packed snow gives way, and lost eighths
     * are taken but not put down.
     */
    private static int shift(GameTestHelper helper, ServerPlayer player, int x, int z, int dx, int dz, boolean hard, int most, int lost) {
        return SkiDisplacing.shift(player, abs(helper, x, 2, z), dx, dz, hard, most, lost);
    }

    /**
     * Puts fresh skis in the main hand, clips them on and feeds a pose with the given yaw and
     * braking flag; the other pose fields stay false, Plant.NONE and 0.
     */
    private static void ski(ServerPlayer player, boolean braking, float yaw) {
        ItemStack skis = new ItemStack(SytaLio.SKIS.get());
        player.m_21008_(InteractionHand.MAIN_HAND, skis);
        SkiData.clipOn(player, skis);
        SkiData.acceptPose(player, new SkiPosePacket(yaw, braking, false, false, Plant.NONE, 0));
    }

    /** Moves the player along +x across the field one tick at a time, displacing
     * snow on every tick. */
    private static void run(GameTestHelper helper, ServerPlayer player, int z, double perTick, int ticks, boolean on, int lossPerMille) {
        // With SKY at 300, four eighths give 302.5, the top of the stack on the layer at relative
        // height 2.
        // The height is read once at x 10 and is never updated as the groove deepens.
        double top = 2 + SKY + eighths(helper, 10, z) / 8.0;
        // Each tick the body moves perTick blocks further along +x from x 2.0, so 50 ticks at 0.30
        // end near x 16.7, inside the strip from x 2 to 18 that the tests read.
        for (int i = 0; i < ticks; i++) {
            Vec3 at = helper.m_177227_(new Vec3(2.0 + i * perTick, top - SKY + SKY, z + 0.5));
            player.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
            // on and lossPerMille pass straight through: the groove test uses a loss of 0, so its
            // total must hold, and the hockey stop test uses 1000.
            SkiDisplacing.tick(player, on, lossPerMille);
        }
    }

    /**
     * Four loose eighths in every cell: one gentle move toward +x leaves 3 layers and 3 powder
     * behind and 5 and 5 beside, so layers and powder move together.
     */
    @GameTest(m_177046_ = "lift")
    public static void aMoveTakesAnEighthOfPowderAndPutsItBeside(GameTestHelper helper) {
        field(helper, 4, false);
        ServerPlayer player = survivor(helper);
        try {
            check(helper, shift(helper, player, 10, 10, 1, 0, false, 1, 0) == 1, "nothing moved");
            BlockState from = block(helper, 10, 10);
            BlockState to = block(helper, 11, 10);
            check(helper, from.m_61143_(SlopeSnowBlock.LAYERS) == 3 && from.m_61143_(SlopeSnowBlock.POWDER) == 3,
                    "the source is " + from);
            check(helper, to.m_61143_(SlopeSnowBlock.LAYERS) == 5 && to.m_61143_(SlopeSnowBlock.POWDER) == 5,
                    "the side is " + to);
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /**
     * With a single eighth in every cell, even a hard move allowed three returns 0, and both cells
     * stay at 1.
     */
    @GameTest(m_177046_ = "lift")
    public static void aMoveNeverTakesTheLastEighth(GameTestHelper helper) {
        field(helper, 1, false);
        ServerPlayer player = survivor(helper);
        try {
            check(helper, shift(helper, player, 10, 10, 1, 0, true, 3, 0) == 0, "the last eighth moved");
            check(helper, eighths(helper, 10, 10) == 1 && eighths(helper, 11, 10) == 1, "something changed");
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /**
     * On 4 packed layers with 0 powder, a glide moves nothing and a hard move takes one; the side
     * becomes 5 layers with 1 powder because the eighth lands as powder on the packed base, and
     * the source drops to 3.
     */
    @GameTest(m_177046_ = "lift")
    public static void packedSnowGivesWayOnlyToHardMovesAndBecomesPowder(GameTestHelper helper) {
        field(helper, 4, true);
        ServerPlayer player = survivor(helper);
        try {
            check(helper, shift(helper, player, 10, 10, 1, 0, false, 1, 0) == 0, "packed snow gave way to gliding");
            check(helper, shift(helper, player, 10, 10, 1, 0, true, 1, 0) == 1, "packed snow did not give way");
            BlockState to = block(helper, 11, 10);
            check(helper, to.m_61143_(SlopeSnowBlock.LAYERS) == 5 && to.m_61143_(SlopeSnowBlock.POWDER) == 1,
                    "what moved is not powder on the packed snow: " + to);
            check(helper, eighths(helper, 10, 10) == 3, "the source has " + eighths(helper, 10, 10));
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /**
     * The side already holds 6 against the source's 4, so even a hard move is refused; in the big
     * move test a side level with its source at 4 may reach 7.
     */
    @GameTest(m_177046_ = "lift")
    public static void aMoveNeverRaisesTheSideAboveTheSource(GameTestHelper helper) {
        field(helper, 4, false);
        helper.m_177252_(sky(11, 2, 10), SlopeSnowBlock.of(6, 6, false));
        ServerPlayer player = survivor(helper);
        try {
            check(helper, shift(helper, player, 10, 10, 1, 0, true, 1, 0) == 0, "snow was piled higher than its source");
            check(helper, eighths(helper, 10, 10) == 4 && eighths(helper, 11, 10) == 6, "something changed");
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /**
     * With layer 2 beside set to f_50016_, the moved eighth becomes a new snow block of 1 layer
     * and 1 powder.
     */
    @GameTest(m_177046_ = "lift")
    public static void aMoveCanLayOnBareGroundBeside(GameTestHelper helper) {
        field(helper, 4, false);
        helper.m_177245_(sky(11, 2, 10), Blocks.f_50016_);
        ServerPlayer player = survivor(helper);
        try {
            check(helper, shift(helper, player, 10, 10, 1, 0, false, 1, 0) == 1, "nothing moved onto bare ground");
            BlockState to = block(helper, 11, 10);
            check(helper, to.m_61143_(SlopeSnowBlock.LAYERS) == 1 && to.m_61143_(SlopeSnowBlock.POWDER) == 1,
                    "the bare place got " + to);
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /**
     * With lost 1 and most 1, the source drops from 4 to 3 while the side stays at 4.
     */
    @GameTest(m_177046_ = "lift")
    public static void aLostEighthIsTakenAndNotPutDown(GameTestHelper helper) {
        field(helper, 4, false);
        ServerPlayer player = survivor(helper);
        try {
            check(helper, shift(helper, player, 10, 10, 1, 0, false, 1, 1) == 1, "nothing moved");
            check(helper, eighths(helper, 10, 10) == 3 && eighths(helper, 11, 10) == 4,
                    "found " + eighths(helper, 10, 10) + " and " + eighths(helper, 11, 10));
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /** A spectator may not change the snow, so even a hard move leaves it as it is. */
    @GameTest(m_177046_ = "lift")
    public static void nobodyWhoMayNotChangeSnowMovesIt(GameTestHelper helper) {
        field(helper, 4, false);
        ServerPlayer player = survivor(helper);
        try {
            // The mode switches after survivor has joined, so the same move that succeeds in
            // survival returns 0, and the total stays at 441 × 4 = 1764.
            player.m_143403_(GameType.SPECTATOR);
            check(helper, shift(helper, player, 10, 10, 1, 0, true, 1, 0) == 0, "a spectator moved snow");
            check(helper, total(helper) == WIDE * WIDE * 4, "snow changed");
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /**
     * Skis at yaw −90 glide along row 10 for 50 ticks. Eighths missing from row 10 over x 2 to 18
     * are the groove, extra eighths in rows 9 and 11 are the banks, and with a loss of 0 the total
     * may not change.
     */
    @GameTest(m_177046_ = "lift")
    public static void glidingCutsAGrooveWithABankOnEachSideAndLosesNothing(GameTestHelper helper) {
        field(helper, 4, false);
        ServerPlayer player = survivor(helper);
        try {
            ski(player, false, -90.0f);
            int before = total(helper);
            run(helper, player, 10, 0.30, 50, true, 0);
            int groove = 0, left = 0, right = 0;
            for (int x = 2; x < 19; x++) {
                groove += 4 - eighths(helper, x, 10);
                left += eighths(helper, x, 9) - 4;
                right += eighths(helper, x, 11) - 4;
            }
            check(helper, groove > 0, "no groove was cut");
            check(helper, left > 0 && right > 0, "no bank on one side: " + left + " and " + right);
            check(helper, total(helper) == before, "snow was lost with a loss of none");
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /**
     * Two runs over row 10, one without skis at 0.60 per tick and one on skis at 0.05 per tick,
     * which covers only x 2.0 to 4.95; neither may change the 1764 total.
     */
    @GameTest(m_177046_ = "lift")
    public static void aStrollOrNoSkisMoveNothing(GameTestHelper helper) {
        field(helper, 4, false);
        ServerPlayer player = survivor(helper);
        try {
            run(helper, player, 10, 0.60, 30, true, 0);
            check(helper, total(helper) == WIDE * WIDE * 4, "a walker moved snow");
            ski(player, false, -90.0f);
            run(helper, player, 10, 0.05, 60, true, 0);
            check(helper, total(helper) == WIDE * WIDE * 4, "a stroll moved snow");
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /**
     * Braking at yaw −45 is set up, but on is false in run, so the total must stay at 1764.
     */
    @GameTest(m_177046_ = "lift")
    public static void withTheSettingOffNothingMoves(GameTestHelper helper) {
        field(helper, 4, false);
        ServerPlayer player = survivor(helper);
        try {
            ski(player, true, -45.0f);
            run(helper, player, 10, 0.60, 30, false, 0);
            check(helper, total(helper) == WIDE * WIDE * 4, "snow moved with the setting off");
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /** Over the same number of ticks, a hockey stop moves more snow than gliding. */
    @GameTest(m_177046_ = "lift")
    public static void aHockeyStopMovesMoreThanGliding(GameTestHelper helper) {
        field(helper, 4, false);
        ServerPlayer player = survivor(helper);
        try {
            ski(player, false, -90.0f);
            // Gliding runs in row 5 and braking in row 15, ten rows apart, so neither strip picks
            // up the other's banks; both use the same loss of 1000, and only eighths missing from
            // each strip are compared.
            run(helper, player, 5, 0.30, 40, true, 1000);
            // 17 cells from x 2 to 18 at four eighths each make 68; the figure appears only in the
            // failure message.
            int inStrip = 68;
            int glided = 0;
            for (int x = 2; x < 19; x++) glided += 4 - eighths(helper, x, 5);

            ski(player, true, -45.0f);
            run(helper, player, 15, 0.30, 40, true, 1000);
            int braked = 0;
            for (int x = 2; x < 19; x++) braked += 4 - eighths(helper, x, 15);

            check(helper, braked > glided,
                    "braking moved " + braked + " and gliding " + glided + " of " + inStrip);
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /** A big move takes several eighths but never the last one: four in, three
     * taken, one left. */
    @GameTest(m_177046_ = "lift")
    public static void aBigMoveTakesSeveralEighthsAtOnceButLeavesOne(GameTestHelper helper) {
        field(helper, 4, false);
        ServerPlayer player = survivor(helper);
        try {
            check(helper, shift(helper, player, 10, 10, 1, 0, false, 3, 0) == 3, "three did not move");
            check(helper, eighths(helper, 10, 10) == 1 && eighths(helper, 11, 10) == 7,
                    "found " + eighths(helper, 10, 10) + " and " + eighths(helper, 11, 10));

            // Column 12 was untouched by the first move and still holds 4; asking for 9 is held to
            // 3 because one eighth must stay, and column 13 goes from 4 to 7.
            check(helper, shift(helper, player, 12, 10, 1, 0, false, 9, 0) == 3, "more than the stack could spare moved");
            check(helper, eighths(helper, 12, 10) == 1 && eighths(helper, 13, 10) == 7, "the second move was wrong");
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /** A big move spills into the next block up when the one beside it cannot
     * hold any more eighths: four sit on top, three are taken, only one stays
     * behind, and the three go ABOVE the full block beside. */
    @GameTest(m_177046_ = "lift")
    public static void aMoveSpillsOverIntoTheNextBlockUp(GameTestHelper helper) {
        // Column 10 holds 8 at layer 2 plus 4 at layer 3, twelve in all, and column 11 holds a
        // full 8 at layer 2 with layer 3 above it empty.
        field(helper, 6, false);
        helper.m_177252_(sky(11, 2, 10), SlopeSnowBlock.of(8, 8, false));
        helper.m_177252_(sky(10, 2, 10), SlopeSnowBlock.of(8, 8, false));
        helper.m_177252_(sky(10, 3, 10), SlopeSnowBlock.of(4, 4, false));

        ServerPlayer player = survivor(helper);
        try {
            // The move is given the layer 2 position, yet the eighths come off the partial block
            // at layer 3, which drops from 4 to 1.
            check(helper, shift(helper, player, 10, 10, 1, 0, false, 3, 0) == 3, "nothing moved");

            check(helper, helper.m_177232_(sky(10, 3, 10)).m_61143_(SlopeSnowBlock.LAYERS) == 1,
                    "the source top is wrong");

            // Layer 2 beside is full, so the three arrive as a new sloped block of 3 layers and 3
            // powder at layer 3.
            BlockState up = helper.m_177232_(sky(11, 3, 10));
            check(helper, up.m_60734_() == SnowRegistry.SLOPED.get()
                            && up.m_61143_(SlopeSnowBlock.LAYERS) == 3
                            && up.m_61143_(SlopeSnowBlock.POWDER) == 3,
                    "the next block up is " + up);
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /** A board moves more snow over the same run than skis do. */
    @GameTest(m_177046_ = "lift")
    public static void aBoardMovesMoreSnowThanSkisOverTheSameRun(GameTestHelper helper) {
        // Depth is 6 here: skis run in row 5 and the board in row 15 for the same 50 ticks at
        // 0.30, and each strip counts eighths missing from 6.
        field(helper, 6, false);
        ServerPlayer player = survivor(helper);
        try {
            ski(player, false, -90.0f);
            run(helper, player, 5, 0.30, 50, true, 0);
            int skis = 0;
            for (int x = 2; x < 19; x++) skis += 6 - eighths(helper, x, 5);

            // The board is set up the way ski sets up skis: main hand, clipOn, then a pose at yaw
            // −90 without braking.
            ItemStack board = new ItemStack(SytaLio.SNOWBOARD.get());
            player.m_21008_(InteractionHand.MAIN_HAND, board);
            SkiData.clipOn(player, board);
            SkiData.acceptPose(player, new SkiPosePacket(-90.0f, false, false, false, Plant.NONE, 0));
            run(helper, player, 15, 0.30, 50, true, 0);
            int boards = 0;
            for (int x = 2; x < 19; x++) boards += 6 - eighths(helper, x, 15);

            check(helper, boards > skis, "a board moved " + boards + " and skis " + skis);
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /** Three eighths above its source is the limit on mounding up: a mogul
     * that would stand higher is not built. */
    @GameTest(m_177046_ = "lift")
    public static void aMogulLandsPackedAndMayStandAboveItsSource(GameTestHelper helper) {
        // The source holds 6 at layer 2 and the side a full 8; these shift calls pass one more
        // trailing true than the helper shift does.
        field(helper, 6, false);
        helper.m_177252_(sky(11, 2, 10), SlopeSnowBlock.of(8, 8, false));
        ServerPlayer player = survivor(helper);
        try {
            int moved = SkiDisplacing.shift(player,
                    abs(helper, 10, 2, 10), 1, 0, true, 2, 0, true);
            // Two eighths go, taking the source from 6 to 4, and land above the full side as a
            // packed block of 2 layers and 0 powder at layer 3, unlike the powder a plain move
            // lays.
            check(helper, moved == 2, "moved " + moved);
            BlockState up = helper.m_177232_(sky(11, 3, 10));
            check(helper, up.m_60734_() == SnowRegistry.SLOPED.get()
                            && up.m_61143_(SlopeSnowBlock.LAYERS) == 2
                            && up.m_61143_(SlopeSnowBlock.PACKED)
                            && up.m_61143_(SlopeSnowBlock.POWDER) == 0,
                    "the mogul is " + up);

            // The source now stands at 4 and the side stack at 10, so taking 3 more would leave 1
            // against 13, far past three above, and nothing moves.
            check(helper, SkiDisplacing.shift(player,
                    abs(helper, 10, 2, 10), 1, 0, true, 3, 0, true) == 0,
                    "a mogul stood more than three eighths above its source");

            // Reset to source 7 and side 8: taking 1 gives 6 against 9, exactly three above, which
            // must be accepted.
            helper.m_177252_(sky(10, 2, 10), SlopeSnowBlock.of(7, 7, false));
            helper.m_177245_(sky(11, 3, 10), Blocks.f_50016_);
            helper.m_177252_(sky(11, 2, 10), SlopeSnowBlock.of(8, 8, false));
            check(helper, SkiDisplacing.shift(player,
                    abs(helper, 10, 2, 10), 1, 0, true, 1, 0, true) == 1,
                    "a mogul within three eighths of its source was refused");
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /** The surface rises two eighths per block toward +x; the gradient read is
     * the rise per block there, lengthwise and not across. */
    @GameTest(m_177046_ = "lift")
    public static void theSurfaceGradientReadsTheRiseTowardPlusX(GameTestHelper helper) {
        // Columns 9, 10 and 11 in row 10 hold 4, 6 and 8 eighths, while rows 9 and 11 at x 10 keep
        // field's 6.
        field(helper, 6, false);
        helper.m_177252_(sky(9, 2, 10), SlopeSnowBlock.of(4, 4, false));
        helper.m_177252_(sky(11, 2, 10), SlopeSnowBlock.of(8, 8, false));

        ServerPlayer player = survivor(helper);
        try {
            SnowStacks.Stack here = SnowStacks.at(helper.m_177100_(),
                    abs(helper, 10, 2, 10));

            BlockPos at = abs(helper, 10, 2, 10);
            // A g[0] of 0.25 matches (8 − 4) eighths over two blocks at 8 eighths a block; g[1] is
            // 0 because both neighbours across hold the same 6.
            double[] g = SkiDisplacing.gradient(
                    helper.m_177100_(), at.m_123341_(), at.m_123343_(), here);
            check(helper, Math.abs(g[0] - 0.25) < 1e-9 && g[1] == 0.0,
                    "gradient " + g[0] + ", " + g[1]);
            check(helper, SkiDisplacePlan.isMogulSlope(
                    g[0], g[1], here.eighths()), "a 1 in 4 slope is not a mogul slope");
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /** A slope rising one block every three blocks toward +x, topped with a
     * full block of snow. */
    private static void rise(GameTestHelper helper) {
        // field with depth 8 first clears layers 2 to 6 and lays snow everywhere; the loop below
        // then rebuilds each column from layer 2 up.
        field(helper, 8, false);
        for (int x = 0; x < WIDE; x++) {
            // Height steps every three blocks: x 0 to 2 give h 0, x 3 to 5 give h 1, and so on up
            // to h 6 at x 20.
            int h = x / 3;
            for (int z = 0; z < WIDE; z++) {
                // Traced for x 7 with h 2: layers 2 and 3 get f_50069_, layer 4 gets a full
                // unpacked block of 8, and layer 5 gets f_50016_, so the snow top sits at relative
                // 2 + h + 1.
                for (int y = 2; y <= 2 + h + 1; y++) {
                    helper.m_177252_(sky(x, y, z),
                            y <= 1 + h
                                    ? Blocks.f_50069_.m_49966_()
                                    : y == 2 + h
                                            ? SlopeSnowBlock.of(8, 8, false)
                                            : Blocks.f_50016_.m_49966_());
                }
            }
        }
    }

    /**
     * Counts packed snow blocks in rows z − 1 to z + 1, from layer 2 up to two layers above each
     * column's snow block at 2 + x/3; rise lays only unpacked snow, so any count comes from moves
     * made since.
     */
    private static int packedSnowAbove(GameTestHelper helper, int z) {
        int packed = 0;
        for (int row = z - 1; row <= z + 1; row++) {
            for (int x = 0; x < WIDE; x++) {
                for (int y = 2; y < 2 + x / 3 + 3; y++) {
                    BlockState s = helper.m_177232_(sky(x, y, row));
                    if (s.m_60734_() instanceof SlopeSnowBlock
                            && s.m_61143_(SlopeSnowBlock.PACKED)) packed++;
                }
            }
        }
        return packed;
    }

    private static void carve(GameTestHelper helper, ServerPlayer player, int z, boolean moguls, int swings) {
        // 150 ticks at 0.30 run x from 2.0 to 46.7; cell is clamped to 20, so the height stays
        // that of the last column once the body is past the field.
        for (int i = 0; i < 150; i++) {
            // When swings is positive, the skis are re-equipped every 12 ticks at yaw −50 and −130
            // in turn, which makes the turning; with swings 0 the earlier pose stays.
            if (i % 12 == 0 && swings > 0) {
                ski(player, false, (i / 12) % 2 == 0 ? -50.0f : -130.0f);
            }
            double x = 2.0 + i * 0.30;
            int cell = Math.min(WIDE - 1, (int) x);
            // The height is the column's snow top, 2 + cell/3 + 1, plus 0.01: at x 7.3, cell 7
            // gives relative 5.01 before SKY is added.
            Vec3 at = helper.m_177227_(new Vec3(x, 2 + cell / 3 + 1 + 0.01 + SKY, z + 0.5));
            player.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
            SkiDisplacing.tick(player, true, 0, moguls);
        }
    }

    /** Moguls only where someone who is turning rides a rising slope with
     * that setting on: nowhere on the straight, nowhere when the setting is
     * off. */
    @GameTest(m_177046_ = "lift")
    public static void turningOnASteepSlopeBuildsMogulsAtTheApexAndOnlyThen(GameTestHelper helper) {
        // The runs in rows 5, 9 and 13 are four apart, so the three-row windows that
        // packedSnowAbove reads (4 to 6, 8 to 10 and 12 to 14) never overlap.
        rise(helper);
        ServerPlayer player = survivor(helper);
        try {
            ski(player, false, -90.0f);
            carve(helper, player, 5, true, 0);
            check(helper, packedSnowAbove(helper, 5) == 0, "a straight run built moguls");

            carve(helper, player, 9, true, 1);
            check(helper, packedSnowAbove(helper, 9) > 0, "turning built no moguls at the apexes");

            carve(helper, player, 13, false, 1);
            check(helper, packedSnowAbove(helper, 13) == 0, "moguls were built with the setting off");
        } finally {
            TestPlayers.leave(player);
        }
        done(helper);
    }
}
