/*
 * Checks the lift's pure rules with plain values and no game state. LineRules.check takes a list
 * of support points and returns Problems, each a kind plus the index of the span it concerns,
 * where span i runs from support i to support i+1. LiftPath turns the supports into a closed loop
 * that can be sampled by distance. LiftClock advances a speed and a running travel value.
 * BoardingQueue lets waiting riders board in the order they arrived.
 */
package dev.sytalio.lift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The pure rules a chairlift rests on: where supports may stand, the loop, the clock and the queue. */
class LiftRulesTest {

    /**
     * Keeps only the kinds, in order, for tests where the span a problem lies on does not matter.
     */
    private static List<LineRules.Kind> kinds(Point... supports) {
        return LineRules.check(List.of(supports)).stream().map(LineRules.Problem::kind).toList();
    }

    @Test
    void spansMeasuredFlatMustBeBetween12And64() {
        // Heights are equal, so these spans are purely flat: 12 and 64 are both accepted, so both
        // bounds are inclusive.
        assertEquals(List.of(), kinds(new Point(0, 64, 0), new Point(0, 64, 12), new Point(0, 64, 76)));
        // Only the 11.9 span fails, as index 0; the next span, 28.1 long, passes.
        assertEquals(List.of(new LineRules.Problem(LineRules.Kind.TOO_SHORT, 0)),
                LineRules.check(List.of(new Point(0, 64, 0), new Point(0, 64, 11.9), new Point(0, 64, 40))));
        // Half a block past 64 is already too long.
        assertEquals(List.of(LineRules.Kind.TOO_LONG), kinds(new Point(0, 64, 0), new Point(0, 64, 64.5)));
    }

    @Test
    void theClimbLeavesOutTheLevelApproachesAndCountsDescents() {
        // One span of 20 carries both approaches: 10 blocks of run, so 10 of rise is the most.
        assertEquals(List.of(), kinds(new Point(0, 64, 0), new Point(0, 74, 20)));
        // A rise of 11 over the same span is one block past the limit.
        assertEquals(List.of(LineRules.Kind.TOO_STEEP), kinds(new Point(0, 64, 0), new Point(0, 75, 20)));
        // Falling 11 over the span is judged just like rising 11.
        assertEquals(List.of(LineRules.Kind.TOO_STEEP), kinds(new Point(0, 75, 0), new Point(0, 64, 20)));
    }

    @Test
    void turnsAreJudgedAtInnerSupportsAcrossTheWrap() {
        // 30 degrees is allowed, 45 is not, and is reported on the span leaving the support.
        double r = 30;
        Point a = new Point(0, 64, 0), b = new Point(0, 64, r);
        // Both points sit r = 30 from b, which keeps the second span inside the length limits, at
        // headings 30 and 45 degrees off the first span's +z.
        Point thirty = new Point(r * Math.sin(Math.toRadians(30)), 64, r + r * Math.cos(Math.toRadians(30)));
        Point fortyFive = new Point(r * Math.sin(Math.toRadians(45)), 64, r + r * Math.cos(Math.toRadians(45)));
        assertEquals(List.of(), kinds(a, b, thirty));
        // Index 1 is the span b to fortyFive, not the span that ends at b.
        assertEquals(List.of(new LineRules.Problem(LineRules.Kind.TOO_SHARP, 1)),
                LineRules.check(List.of(a, b, fortyFive)));
        // Headings either side of due north (atan2 jumping from +180 to -180) are a small turn.
        assertEquals(List.of(), kinds(new Point(1, 64, 40), new Point(0, 64, 0), new Point(-1, 64, -40)));
    }

    @Test
    void aWholeLineOver1500IsReportedOnItsLastSpan() {
        Point[] supports = new Point[25];
        for (int i = 0; i < supports.length; i++) supports[i] = new Point(0, 64, i * 63.0);
        // 24 spans of 63 make 1512, each span under 64, so only the total fails, on span 23.
        assertEquals(List.of(new LineRules.Problem(LineRules.Kind.LINE_TOO_LONG, 23)), LineRules.check(List.of(supports)));
    }

    @Test
    void theLoopRunsUpOneSideAndDownTheOther() {
        LiftPath path = LiftPath.of(List.of(new Point(0.5, 64, 0.5), new Point(0.5, 64, 40.5)), 1.5);
        // Two straight runs of 40 plus two half circles of radius 1.5 (flattened into 12 chords).
        double chords = 2 * 12 * 2 * 1.5 * Math.sin(Math.PI / 24);
        // Two runs of 40 plus about 9.398 of chords, so the loop is about 89.398 long.
        assertEquals(80 + chords, path.length(), 1e-6);
        // The up run starts offset from the centre line and faces up the line (+z, yaw 0).
        LiftPath.Spot start = path.at(path.loadDistance(Way.UP));
        assertEquals(3.0, start.point().z() - 0.5, 1e-6);
        // Sideways by the radius; abs leaves open which side the up run takes.
        assertEquals(1.5, Math.abs(start.point().x() - 0.5), 1e-6);
        assertEquals(0f, start.yaw(), 1e-3f);
        LiftPath.Spot down = path.at(path.loadDistance(Way.DOWN));
        assertEquals(180f, Math.abs(down.yaw()), 1e-3f);
        // The down run mirrors the up run across the centre line.
        assertEquals(-(start.point().x() - 0.5), down.point().x() - 0.5, 1e-6);
        // Distances wrap round the loop both ways.
        assertEquals(path.at(5).point(), path.at(5 + path.length()).point());
        // A negative distance counts back from the end of the loop.
        assertEquals(path.at(path.length() - 5).point(), path.at(-5).point());
        assertEquals(40 - 2 * LiftPath.LOAD_OFFSET, path.tripLength(Way.UP), 1e-6);
        // A trip that starts at 100 is done once the value reaches exactly 100 plus its trip
        // length, so the boundary counts.
        assertTrue(Trip.start(path, Way.UP, 100).done(100 + path.tripLength(Way.UP)));
    }

    @Test
    void theClockBuildsSlowlyShedsQuicklyAndTheClientEasesOrSnaps() {
        LiftClock clock = LiftClock.REST;
        double target = LiftClock.target(true, false, true, LiftSpeed.values()[0]);
        for (int i = 0; i < 3; i++) clock = clock.step(1.0);
        // Speed rises by GAIN per step toward the target of 1.0, and travel adds the new speed
        // each step: GAIN + 2GAIN + 3GAIN = 6GAIN.
        assertEquals(3 * LiftClock.GAIN, clock.speed(), 1e-12);
        assertEquals(6 * LiftClock.GAIN, clock.travel(), 1e-12);
        // With a target of 0, the speed drops from 3GAIN to 0 in one step rather than by GAIN.
        assertEquals(0.0, clock.step(0).speed(), 1e-12);
        assertEquals(0.0, LiftClock.target(true, true, true, LiftSpeed.values()[0]));
        assertEquals(0.0, LiftClock.target(true, false, false, LiftSpeed.values()[0]));
        assertTrue(target > 0);
        // A gap of 1 is eased to 0.1, but a gap of 5 snaps travel straight onto the target.
        assertEquals(0.1, new LiftClock(0, 0).toward(1, 0.2).travel(), 1e-12);
        assertEquals(5.0, new LiftClock(0, 0).toward(5, 0.2).travel(), 1e-12);
    }

    @Test
    void ridersAreTakenInArrivalOrderOnceTheyHaveWaited() {
        UUID first = UUID.randomUUID(), second = UUID.randomUUID(), late = UUID.randomUUID();
        BoardingQueue queue = new BoardingQueue();
        queue.update(List.of(first, second), 100);
        queue.update(List.of(first, second, late), 105);
        // Both early riders have waited 9 ticks at 109, which is not yet enough.
        assertEquals(List.of(), queue.take(2, 109));
        // At 10 ticks first is taken; the limit of 1 holds second back.
        assertEquals(List.of(first), queue.take(1, 110));
        // second has waited 14 ticks and comes out, while late, at 9 ticks, does not; first was
        // already removed by the last take.
        assertEquals(List.of(second), queue.take(2, 114));
        // One who steps away starts waiting again.
        queue.update(List.of(), 115);
        queue.update(List.of(late), 116);
        assertFalse(queue.take(1, 125).contains(late));
        assertEquals(List.of(late), queue.take(1, 126));
    }
}
