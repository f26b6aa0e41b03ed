package dev.sytalio.ski;

/**
 * Velocity and facing of one ski. Speeds are blocks per tick, yaw degrees.
 *
 * <p>{@code brakeSide} remembers which side (-1 or 1) the skis swing to
 * while braking, so the side does not flip from tick to tick; 0 when not
 * braking.
 */
public record SkiState(double vx, double vz, float skiYaw, int brakeSide) {

    /**
     * No brake side, since the rider is not braking.
     */
    public static SkiState atRest(float yaw) {
        return new SkiState(0, 0, yaw, 0);
    }

    /**
     * Derived from the components on every call, never stored.
     */
    public double speed() {
        return Math.hypot(vx, vz);
    }
}
