package dev.sytalio.trail;

/**
 * Where the overhead map stands: its tilt, and the yaw it starts at.
 */
public final class MapView {

    /** The tilt the map opens at. */
    public static final double DEFAULT_TILT = 55.0;
    public static final double MIN_TILT = 15.0;
    /**
     * At 90, MapCamera's projection looks straight down.
     */
    public static final double MAX_TILT = 90.0;

    private MapView() {}

    /** Clamp a tilt to the range the map allows. */
    public static double clampTilt(double tilt) {
        return Math.max(MIN_TILT, Math.min(MAX_TILT, tilt));
    }

    /**
     * The starting yaw in degrees, in [0, 360), taken from the horizontal direction between a high
     * point and a low one.
     *
     * <p>When the two points share x and z there is no direction, and the yaw is 0.</p>
     */
    public static double defaultYaw(double highX, double highZ, double lowX, double lowZ) {
        double dx = highX - lowX;
        double dz = highZ - lowZ;
        if (dx == 0 && dz == 0) return 0;
        // Yaw is 0 when the high point lies toward −z of the low one and 90 when it lies toward
        // +x.
        double raw = Math.toDegrees(Math.atan2(dx, -dz));
        // Java's % keeps the sign of the dividend, so −90 becomes 270 only after adding 360.
        raw = ((raw % 360) + 360) % 360;
        // Rounding can land the wrapped value on 360 itself; that is a whole turn, so 0.
        return raw >= 360 ? 0 : raw;
    }
}
