/*
 * Drives a compact snowcat through CatPhysics.step over small made-up worlds given as Land. The
 * tests check how it gains speed forward and in reverse, which way a turn changes the yaw, how a
 * wall stops it and how it falls when nothing is underneath. step takes the world, the size, the
 * current state and the input, and returns a new state. drive feeds each result into the next
 * tick. Each test builds its own Land, so no state is shared between tests.
 */
package dev.sytalio.cat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** How a snowcat drives over a world given as a {@link Land}. */
class CatPhysicsTest {

    /** Flat ground at y 64, with a wall across the way from z = wallZ on. */
    private record Field(double wallZ) implements Land {
        @Override
        public double surface(double x, double z, double top, double bottom) {
            // Before wallZ the ground is always at 64. From wallZ on, a query whose top is above
            // 64 sees the wall's top, capped at 70, so the wall reads as ground up to 70.
            return z >= wallZ && top > 64 ? Math.min(top, 70) : 64;
        }

        @Override
        public boolean blocked(double x, double z, double bottom, double top) {
            // From wallZ on, any span reaching below 70 is blocked, so the cat can't pass through
            // the wall. With an infinite wallZ nothing is ever blocked.
            return z >= wallZ && bottom < 70;
        }

        @Override
        public boolean liquid(double x, double z, double bottom, double top) {
            return false;
        }
    }

    /**
     * Threads the state through the ticks with the same input each time; with zero ticks the given
     * state comes back unchanged.
     */
    private static CatState drive(Land land, CatState state, CatInput input, int ticks) {
        for (int i = 0; i < ticks; i++) state = CatPhysics.step(land, CatSize.COMPACT, state, input);
        return state;
    }

    @Test
    void forwardBuildsSpeedToTheTopAndFollowsTheYaw() {
        // With wallZ infinite, z >= wallZ never holds, so this field is flat open ground at 64
        // everywhere.
        Land open = new Field(Double.POSITIVE_INFINITY);
        CatState one = CatPhysics.step(open, CatSize.COMPACT, CatState.at(0, 64, 0, 0), new CatInput(1, 0));
        // One tick from rest gives speed 0.05, and with yaw 0 all of it goes into z, so z is also
        // 0.05.
        assertEquals(0.05, one.speed(), 1e-12);
        assertEquals(0.05, one.z(), 1e-9);
        CatState cruising = drive(open, one, new CatInput(1, 0), 20);
        // The speed must settle exactly at the compact top speed, with no overshoot. y staying at
        // 64 shows flat ground does not lift or drop the cat.
        assertEquals(CatSize.COMPACT.speed(), cruising.speed(), 1e-12);
        assertEquals(64, cruising.y(), 1e-12);
        CatState reversing = drive(open, CatState.at(0, 64, 0, 0), new CatInput(-1, 0), 20);
        assertEquals(-CatSize.COMPACT.reverse(), reversing.speed(), 1e-12);
    }

    @Test
    void aPositiveTurnRaisesTheYawAndTheInputTurnsTheLeftImpulseRound() {
        CatState turned = CatPhysics.step(new Field(Double.POSITIVE_INFINITY), CatSize.COMPACT,
                CatState.at(0, 64, 0, 0), new CatInput(0, 1));
        // One tick of a turn input of 1 from yaw 0 adds exactly the compact turn rate.
        assertEquals(CatSize.COMPACT.turn(), turned.yaw(), 1e-6);
        // Holding left (a positive left impulse) turns left, which lowers the yaw.
        assertEquals(-1, CatInput.of(0f, 1f).turn(), 1e-12);
        assertEquals(1, CatInput.of(1f, 0f).forward(), 1e-12);
    }

    @Test
    void aWallStopsTheDriveAndTakesItsSpeed() {
        CatState stopped = drive(new Field(4), CatState.at(0, 64, 0, 0), new CatInput(1, 0), 60);
        // The centre z plus half the length is the cat's front. The front, not the centre, must
        // stop at or before the wall at z 4.
        assertTrue(stopped.z() + CatSize.COMPACT.length() / 2 <= 4 + 1e-6, "drove into the wall to " + stopped.z());
        // Below 0.06 means the wall took the speed down to about one tick's gain of 0.05 or less.
        assertTrue(stopped.speed() < 0.06, "kept speed " + stopped.speed());
    }

    @Test
    void withNothingUnderneathItFallsFasterEachTickUpToACap() {
        Land pit = new Land() {
            // A NaN surface gives the cat no ground at any height, so every step must fall.
            @Override public double surface(double x, double z, double top, double bottom) { return Double.NaN; }
            @Override public boolean blocked(double x, double z, double bottom, double top) { return false; }
            @Override public boolean liquid(double x, double z, double bottom, double top) { return false; }
        };
        CatState falling = CatPhysics.step(pit, CatSize.COMPACT, CatState.at(0, 64, 0, 0), CatInput.NONE);
        // The first tick of a fall sets the fall speed to 0.08 and moves y down by that much, from
        // 64 to 63.92.
        assertEquals(0.08, falling.fall(), 1e-12);
        assertEquals(64 - 0.08, falling.y(), 1e-12);
        // After thirty more ticks the fall speed must sit at 0.9 and grow no further.
        assertEquals(0.9, drive(pit, falling, CatInput.NONE, 30).fall(), 1e-12);
    }
}
