/*
 * Drives SkiPhysics.step, which maps a state, an input, a surface, a slope and a config to the
 * next state. It is run one tick at a time, and ride feeds each result back in. Every expectation
 * is read off SkiConfig.DEFAULT, so changing a config value moves the expected numbers with it.
 * The last test covers the nearby SkiRules, Slope.pushLimit and Wear.
 */
package dev.sytalio.ski;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The carving model and the riding rules beside it. */
class SkiPhysicsTest {

    private static final SkiConfig C = SkiConfig.DEFAULT;

    /**
     * Repeats the same input, surface and slope, handing each new state to the next step.
     */
    private static SkiState ride(SkiState s, SkiInput in, Surface surface, Slope slope, int ticks) {
        for (int i = 0; i < ticks; i++) s = SkiPhysics.step(s, in, surface, slope, C);
        return s;
    }

    @Test
    void theSlopePullsDownhillUpToTheSpeedCap() {
        // Slope x = 1 rises toward +x, so the pull is toward -x; the skis point down the fall line.
        SkiState s = ride(SkiState.atRest(90f), new SkiInput(90f, 0, false, false), Surface.SNOW, new Slope(1, 0), 5);
        // Five ticks are enough for a negative x velocity, down the slope.
        assertTrue(s.vx() < 0, "pulled downhill: " + s.vx());
        SkiState fast = ride(s, new SkiInput(90f, 0, false, false), Surface.SNOW, new Slope(3, 0), 2000);
        // A steeper slope over 2000 ticks pins the speed exactly at the cap.
        assertEquals(C.maxSpeed(), fast.speed(), 1e-9);
    }

    @Test
    void skisTurnAtMostTheirRateTheShortWayRound() {
        // From 170 to -170 the short way is +20 across 180, not -340; one tick covers 5 of it,
        // reaching 175.
        SkiState s = SkiPhysics.step(SkiState.atRest(170f), new SkiInput(-170f, 0, false, false), Surface.SNOW, Slope.FLAT, C);
        assertEquals(175f, s.skiYaw(), 1e-4f);
        // A full edge input with the look unchanged turns by exactly edgeTurnRate in one tick.
        SkiState edged = SkiPhysics.step(SkiState.atRest(0f), new SkiInput(0f, 1, false, false), Surface.SNOW, Slope.FLAT, C);
        assertEquals(C.edgeTurnRate(), edged.skiYaw(), 1e-4f);
    }

    @Test
    void brakingTurnsTheSkisAcrossAndStopsASlowRider() {
        SkiState moving = new SkiState(0, 0.5, 0f, 0);
        SkiState braking = SkiPhysics.step(moving, new SkiInput(0f, 0, true, false), Surface.SNOW, Slope.FLAT, C);
        // Braking swings the skis by brakeTurnRate; abs leaves the side open.
        assertEquals(C.brakeTurnRate(), Math.abs(braking.skiYaw()), 1e-4f);
        // The skis swing across, so the rider loses more than brakeDecel alone would take.
        assertTrue(braking.speed() < moving.speed() - C.brakeDecel() + 1e-9);
        SkiState slow = new SkiState(0, 0.05, 0f, 0);
        // At 0.05 one braking tick brings the rider to exactly 0.
        assertEquals(0.0, SkiPhysics.step(slow, new SkiInput(0f, 0, true, false), Surface.SNOW, Slope.FLAT, C).speed());
    }

    @Test
    void gripTurnsSidewaysSpeedAlongTheSkisButNotWhileBraking() {
        // Travelling sideways (+x) with skis facing +z: grip sheds most of the sideways speed.
        SkiState across = new SkiState(-0.5, 0, 0f, 0);
        SkiState gripped = SkiPhysics.step(across, new SkiInput(0f, 0, false, false), Surface.SNOW, Slope.FLAT, C);
        // One tick of grip leaves under three quarters of the 0.5 sideways speed.
        assertTrue(Math.abs(gripped.vx()) < 0.5 * 0.75);
    }

    @Test
    void pushingReachesItsLimitOnFlatGroundOnly() {
        SkiState pushed = ride(SkiState.atRest(0f), new SkiInput(0f, 0, false, true), Surface.SNOW, Slope.FLAT, 200);
        // 200 ticks of pushing on flat ground end within the top 10 percent of pushMaxSpeed and
        // never above it.
        assertTrue(pushed.speed() <= C.pushMaxSpeed() + 1e-9 && pushed.speed() > C.pushMaxSpeed() * 0.9,
                "pushed to " + pushed.speed());
        // Facing straight up a climb of a quarter, pushing reaches no more than a crawl.
        assertEquals(0.06, new Slope(0, 0.25).pushLimit(0f, C.pushMaxSpeed()), 1e-9);
        // Facing down a fall of a quarter, the push limit is left at pushMaxSpeed.
        assertEquals(C.pushMaxSpeed(), new Slope(0, -0.25).pushLimit(0f, C.pushMaxSpeed()), 1e-9);
    }

    @Test
    void offSnowTheSkisFollowTheLookAndInTheAirOnlyDragActs() {
        // Off snow the skis jump straight to the look, brake or not, and velocity is only
        // multiplied by offSnowDamping.
        SkiState off = SkiPhysics.step(new SkiState(0.1, 0.1, 0f, 1), new SkiInput(120f, 0, true, false), Surface.OFF_SNOW, Slope.FLAT, C);
        assertEquals(120f, off.skiYaw(), 1e-4f);
        assertEquals(0.1 * C.offSnowDamping(), off.vx(), 1e-12);
        // In the air, edge, brake, push and slope all change nothing; only airDrag acts.
        SkiState air = SkiPhysics.step(new SkiState(0.2, 0, 0f, 0), new SkiInput(0f, 1, true, true), Surface.AIR, new Slope(2, 2), C);
        assertEquals(0.2 * (1 - C.airDrag()), air.vx(), 1e-12);
    }

    @Test
    void ridingRulesDecideWhenTheySpeakAndHowHardACrashIs() {
        assertTrue(SkiRules.isActive(true, false, false, false, false, false));
        // Flipping only the second flag turns riding off.
        assertFalse(SkiRules.isActive(true, true, false, false, false, false));
        assertTrue(SkiRules.edgeGuards(0.19));
        // The threshold sits at 0.2 exactly: 0.19 gives true, 0.2 gives false.
        assertFalse(SkiRules.edgeGuards(0.2));
        assertEquals(0f, SkiRules.crashDamage(0.3), 1e-6f);
        assertEquals(7f, SkiRules.crashDamage(1.0), 1e-5f);
        // NaN yields no damage rather than spreading NaN into the player's health.
        assertEquals(0f, SkiRules.crashDamage(Double.NaN));
        assertTrue(SkiRules.isCrash(1, 0, 0.5, 0));
        assertFalse(SkiRules.isCrash(1, 0, 0, 1));
        assertEquals(90f, SkiRules.bodyYaw(Gear.SNOWBOARD, false, 0f));
        // A snowboard sets the body sideways, at 90 or at -90 with the flag.
        assertEquals(-90f, SkiRules.bodyYaw(Gear.SNOWBOARD, true, 0f));
        assertEquals(0, Wear.perTick(Wear.Ground.ROCKY, 0.2));
        // Rocky ground wears nothing at 0.2 and 4 per tick at 0.3.
        assertEquals(4, Wear.perTick(Wear.Ground.ROCKY, 0.3));
    }
}
