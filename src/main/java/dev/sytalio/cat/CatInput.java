/*
 * Holds one tick's driving request; of negates the player's left-positive impulse into a
 * right-positive turn, so a full left impulse of 1 becomes a turn of -1.
 */
package dev.sytalio.cat;

/**
 * What the driver asks of the cat in a tick: forward from -1 (reverse) to 1, and turn, where a
 * positive turn raises the yaw (turns right).
 */
public record CatInput(double forward, double turn) {

    public static final CatInput NONE = new CatInput(0, 0);

    /** From the player's movement input, whose left impulse is positive to the left. */
    public static CatInput of(float forwardImpulse, float leftImpulse) {
        return new CatInput(forwardImpulse, -leftImpulse);
    }
}
