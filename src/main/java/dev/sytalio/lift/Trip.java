package dev.sytalio.lift;

/**
 * One journey along a run of the lift.
 * <p>
 * Once travel reaches {@code endTravel} the carrier is at the unloading point.
 * Pure so the arrival can be tested without a world.
 */
public record Trip(Way way, double endTravel) {

    /** The trip along {@code way} starting at travel {@code from}. */
    public static Trip start(LiftPath path, Way way, double from) {
        // endTravel is absolute lift travel, so wrapping around the loop never affects it.
        return new Trip(way, from + path.tripLength(way));
    }

    /** Whether the given travel has reached the end of the trip. */
    public boolean done(double travel) {
        // Reaching endTravel exactly counts as done.
        return travel >= endTravel;
    }
}
