package dev.sytalio.ski;

/**
 * Fall-line slope underfoot, in blocks of rise per block of run along each
 * axis. Zero on flat or unknown ground.
 */
public record Slope(double x, double z) {

    public static final Slope FLAT = new Slope(0, 0);

    /** Push limit when facing a full climb. */
    private static final double CLIMB_SPEED = 0.06;

    /** A rise this steep along the skis counts as a climb. */
    private static final double CRAWL_RISE = 0.25;

    /**
     * The highest speed pushing reaches facing {@code yaw}: {@code flatLimit}
     * on flat or downhill ground, easing toward {@link #CLIMB_SPEED} as the
     * rise ahead nears {@link #CRAWL_RISE}.
     */
    public double pushLimit(float yaw, double flatLimit) {
        // rise is positive when the skis face uphill and negative downhill.
        double rise = x * SkiPhysics.forwardX(yaw) + z * SkiPhysics.forwardZ(yaw);
        double steep = Math.max(0, Math.min(1, rise / CRAWL_RISE));
        // Flat limit 0.35 with rise 0.125 gives steep 0.5 and a limit of 0.205. A flat limit below
        // 0.06 is never changed.
        return flatLimit + (Math.min(flatLimit, CLIMB_SPEED) - flatLimit) * steep;
    }
}
