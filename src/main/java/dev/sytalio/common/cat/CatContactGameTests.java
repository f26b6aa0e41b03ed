package dev.sytalio.common.cat;

import dev.sytalio.cat.BladeSetting;
import dev.sytalio.cat.Footprint;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Snowcat against snowcat: a cat that touches, overlaps or has driven into
 * another must still be able to get away from it.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class CatContactGameTests {

    /**
     * Length used for both cats' footprints. Footprint.contains below pairs it with a width of
     * 3.0.
     */
    private static final double LENGTH = 4.0;

    /**
     * A driven cat standing {@code gap} short of a parked one ahead of it
     * (negative: overlapping it) must back at least 1.5 blocks away.
     */
    private static void backsAwayFrom(GameTestHelper helper, double gap) {
        SnowcatGameTests.ground(helper);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = BladeGameTests.board(helper, CatRegistry.COMPACT.get(), player, 6.5,
                    BladeSetting.RAISED);
            // The cats are 4 long with centres at 6.5 and 10.5, so at gap 0 the driven cat's front
            // meets the parked cat's rear at 8.5.
            GroomingGameTests.parked(helper, 5.5, 10.5 + gap);
            double start = BladeGameTests.along(helper, cat);
            // Reverses for 40 ticks.
            BladeGameTests.hold(helper, cat, player, -1, 40);
            SnowcatGameTests.check(helper, start - BladeGameTests.along(helper, cat) >= 1.5,
                    "gap " + gap + ": backed only "
                            + (start - BladeGameTests.along(helper, cat)) + " from " + start);
        });
        SnowcatGameTests.done(helper);
    }

    /** Back off from one you touch. */
    @GameTest(m_177046_ = "lift")
    public static void aCatBacksAwayFromOneItTouches(GameTestHelper helper) {
        backsAwayFrom(helper, 0.0);
    }

    /** Back off from one you overlap a little. */
    @GameTest(m_177046_ = "lift")
    public static void aCatBacksAwayFromOneItOverlapsALittle(GameTestHelper helper) {
        backsAwayFrom(helper, -0.15);
    }

    /** Driving on from one that touches you from behind. */
    @GameTest(m_177046_ = "lift")
    public static void aCatDrivesOnFromOneItTouchesBehind(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = BladeGameTests.board(helper, CatRegistry.COMPACT.get(), player, 12.5,
                    BladeSetting.RAISED);
            // The centres are 4 apart (12.5 and 8.5), so the parked cat's front touches the driven
            // cat's rear.
            GroomingGameTests.parked(helper, 5.5, 8.5);
            double start = BladeGameTests.along(helper, cat);
            BladeGameTests.hold(helper, cat, player, 1, 40);
            SnowcatGameTests.check(helper, BladeGameTests.along(helper, cat) - start >= 3.0,
                    "drove only " + (BladeGameTests.along(helper, cat) - start));
        });
        SnowcatGameTests.done(helper);
    }

    /** A cat driven into a parked one stops short of it and can back out again. */
    @GameTest(m_177046_ = "lift")
    public static void aCatThatDroveIntoAnotherBacksOut(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = BladeGameTests.board(helper, CatRegistry.COMPACT.get(), player, 6.5,
                    BladeSetting.RAISED);
            // The parked cat's rear is at 14.5, so the driven cat's centre can reach 12.5 before
            // touching; the check below allows 0.1 past that.
            GroomingGameTests.parked(helper, 5.5, 16.5);
            BladeGameTests.hold(helper, cat, player, 1, 60);
            double stopped = BladeGameTests.along(helper, cat);
            SnowcatGameTests.check(helper, stopped < 12.6, "drove through it, to " + stopped);
            BladeGameTests.hold(helper, cat, player, -1, 40);
            SnowcatGameTests.check(helper, stopped - BladeGameTests.along(helper, cat) >= 1.5,
                    "stuck against it: " + stopped + " to " + BladeGameTests.along(helper, cat));
            BladeGameTests.hold(helper, cat, player, 1, 10);
        });
        SnowcatGameTests.done(helper);
    }

    /**
     * A grooming cat, blade down, driven through snow at another grooming
     * cat facing it, which stands {@code gap} further away than touching
     * (negative: overlapping). Afterwards the driven cat must be able to
     * back off at least 1.5 blocks.
     */
    private static void headOn(GameTestHelper helper, double gap) {
        // Two full layers (16 eighths) over x 0 to 10 and z 2 to 43.
        GroomingGameTests.strip(helper, 0, 10, 2, 43, (x, z) -> 16);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = BladeGameTests.board(helper, CatRegistry.COMPACT.get(), player, 10.5,
                    BladeSetting.LEVEL);
            cat.setGroomer(true);
            SnowcatEntity other = GroomingGameTests.parked(helper, 5.5, 18.5 + gap);
            // Turned 180 degrees to face the driven cat. At gap 0 their fronts meet at 14.5.
            BladeGameTests.stand(helper, other, 5.5, 4.0, 18.5 + gap, 180.0f);
            other.setBlade(BladeSetting.LEVEL);
            other.setGroomer(true);
            BladeGameTests.hold(helper, cat, player, 1, 80);
            double stopped = BladeGameTests.along(helper, cat);
            BladeGameTests.hold(helper, cat, player, -1, 40);
            SnowcatGameTests.check(helper, stopped - BladeGameTests.along(helper, cat) >= 1.5,
                    "gap " + gap + ": stuck against it at " + stopped + ", jammed " + cat.jammed());
        });
        SnowcatGameTests.done(helper);
    }

    /** Two cats meeting nose to nose, both blades down. */
    @GameTest(m_177046_ = "lift")
    public static void bladesDownCatsNoseToNoseCanBackOff(GameTestHelper helper) {
        headOn(helper, 0.0);
    }

    /** The same meeting, with the two overlapping by half a block. */
    @GameTest(m_177046_ = "lift")
    public static void bladesDownCatsOverlappingCanBackOff(GameTestHelper helper) {
        headOn(helper, -0.5);
    }

    /**
     * Whether physics moves {@code cat} at all, trying each of eight inputs
     * for 20 ticks.
     */
    private static boolean canMove(GameTestHelper helper, SnowcatEntity cat) {
        // Every input is simulated from this same saved state. Success is movement of more than
        // 0.05 blocks or a turn of more than 0.5 degrees within 20 ticks.
        var from = cat.state();
        for (var input : new dev.sytalio.cat.CatInput[]{
                new dev.sytalio.cat.CatInput(1, 0), new dev.sytalio.cat.CatInput(-1, 0),
                new dev.sytalio.cat.CatInput(0, 1), new dev.sytalio.cat.CatInput(0, -1),
                new dev.sytalio.cat.CatInput(1, 1), new dev.sytalio.cat.CatInput(1, -1),
                new dev.sytalio.cat.CatInput(-1, 1), new dev.sytalio.cat.CatInput(-1, -1)}) {
            var now = from;
            for (int tick = 0; tick < 20; tick++) {
                now = dev.sytalio.cat.CatPhysics.step(new CatLand(helper.m_177100_(), cat), cat.size(), now, input);
            }
            if (Math.hypot(now.x() - from.x(), now.z() - from.z()) > 0.05
                    || Math.abs(now.yaw() - from.yaw()) > 0.5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two parked cats crossed at an angle, over a range of headings and
     * offsets: wherever they actually overlap, at least one of them must
     * still be able to move.
     */
    @GameTest(m_177046_ = "lift")
    public static void catsCrossedAtAnAngleCanStillMoveApart(GameTestHelper helper) {
        SnowcatGameTests.ground(helper);
        StringBuilder stuck = new StringBuilder();
        int tried = 0;
        // There are 6 headings, 3 distances ahead and 5 offsets to the right, giving 90
        // placements. Only the overlapping ones are tried.
        for (double yaw : new double[]{45, 70, 90, 110, 135, 180}) {
            for (double dz : new double[]{2.0, 3.0, 4.0}) {
                for (double dx : new double[]{-2.0, -1.0, 0.0, 1.0, 2.0}) {
                    SnowcatGameTests.ground(helper);
                    SnowcatEntity a = GroomingGameTests.parked(helper, 5.5, 20.0);
                    SnowcatEntity b = GroomingGameTests.parked(helper, 5.5, 20.0);
                    BladeGameTests.stand(helper, a, 5.5, LENGTH, 20.0, 0.0f);
                    BladeGameTests.stand(helper, b, 5.5 + dx, LENGTH, 20.0 + dz, (float) yaw);
                    // Only pairs whose footprints really overlap count
                    boolean touching = false;
                    // Samples b's footprint on a 0.25 grid: u runs -2 to 2 along its length of 4,
                    // and v runs -1.5 to 1.5 across its width of 3. Any sample inside a's
                    // footprint counts as touching.
                    for (double u = -2.0; u <= 2.0; u += 0.25) {
                        for (double v = -1.5; v <= 1.5; v += 0.25) {
                            double[] at = Footprint.offset(b.m_146908_(), u, v);
                            touching |= Footprint.contains(a.m_20185_(), a.m_20189_(), a.m_146908_(), 3.0, LENGTH,
                                    b.m_20185_() + at[0], b.m_20189_() + at[1]);
                        }
                    }
                    if (touching) {
                        tried++;
                        if (!canMove(helper, a) && !canMove(helper, b)) {
                            stuck.append(" [yaw ").append(yaw)
                                    .append(" ahead ").append(dz)
                                    .append(" right ").append(dx).append(']');
                        }
                    }
                }
            }
        }
        // Enough of the pairs really overlapped for the test to mean something
        SnowcatGameTests.check(helper, tried >= 15, "only " + tried + " overlapping pairs tried");
        SnowcatGameTests.check(helper, stuck.length() == 0,
                "neither can move, of " + tried + " overlapping pairs:" + stuck);
        SnowcatGameTests.done(helper);
    }

    /**
     * Two grooming cats driven at each other through {@code snow} eighths of
     * snow, the second set {@code sideways} off the first's line and turned
     * by {@code turn}. Once they meet at least one must be able to move, and
     * backing both off must move one of them more than a block.
     */
    private static void drivenAtEachOther(GameTestHelper helper, int snow, double sideways, float turn) {
        GroomingGameTests.strip(helper, 0, 10, 2, 43, (x, z) -> snow);
        SnowcatGameTests.players(helper, 2, players -> {
            SnowcatEntity a = BladeGameTests.board(helper, CatRegistry.COMPACT.get(), players.get(0), 10.5,
                    BladeSetting.LEVEL);
            // b starts 20 blocks further along and, turned 180 minus turn, faces back toward a.
            SnowcatEntity b = BladeGameTests.board(helper, CatRegistry.COMPACT.get(), players.get(1), 30.5,
                    BladeSetting.LEVEL);
            BladeGameTests.stand(helper, b, 5.5 + sideways, LENGTH, 30.5, 180.0f - turn);
            a.setGroomer(true);
            b.setGroomer(true);

            // Alternates one tick each, so both cats advance together instead of one driving its
            // full 70 ticks first.
            for (int tick = 0; tick < 70; tick++) {
                BladeGameTests.hold(helper, a, players.get(0), 1, 1);
                BladeGameTests.hold(helper, b, players.get(1), 1, 1);
            }
            double meet = BladeGameTests.along(helper, a);
            // The meeting positions are kept to measure how far backing off moves each cat.
            var at = a.state();
            var bAt = b.state();
            boolean movedOn = canMove(helper, a) || canMove(helper, b);
            SnowcatGameTests.check(helper, movedOn,
                    "neither can move, at " + meet + " and "
                            + BladeGameTests.along(helper, b) + ", jammed "
                            + a.jammed() + "/" + b.jammed());
            BladeGameTests.hold(helper, a, players.get(0), -1, 40);
            BladeGameTests.hold(helper, b, players.get(1), -1, 40);
            // Passes if either cat ends more than a block from where they met, or a has dropped
            // back more than a block along the lane.
            SnowcatGameTests.check(helper,
                    Math.hypot(a.m_20185_() - at.x(), a.m_20189_() - at.z()) > 1.0
                            || Math.hypot(b.m_20185_() - bAt.x(), b.m_20189_() - bAt.z()) > 1.0
                            || BladeGameTests.along(helper, a) < meet - 1.0,
                    "backing off moved neither: " + meet + " to " + BladeGameTests.along(helper, a));
        });
        SnowcatGameTests.done(helper);
    }

    /** Meeting square on. */
    @GameTest(m_177046_ = "lift")
    public static void twoDrivenCatsMeetingSquareCanGetApart(GameTestHelper helper) {
        drivenAtEachOther(helper, 16, 0.0, 0.0f);
    }

    /** Meeting off the line and turned. */
    @GameTest(m_177046_ = "lift")
    public static void twoDrivenCatsMeetingAskewCanGetApart(GameTestHelper helper) {
        drivenAtEachOther(helper, 16, 1.2f, 25.0f);
    }

    /** Meeting off the line and turned, in deep snow. */
    @GameTest(m_177046_ = "lift")
    public static void twoDrivenCatsMeetingInDeepSnowCanGetApart(GameTestHelper helper) {
        // 40 eighths is five full layers.
        drivenAtEachOther(helper, 40, 1.2f, 25.0f);
    }
}
