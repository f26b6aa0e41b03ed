package dev.sytalio.ski;

/**
 * Riding rules that are not physics: when riding applies, how high the
 * rider sits, body facing, snow spray, edge guards and crashes.
 */
public final class SkiRules {

    private SkiRules() {}

    /** Distance used when snapping a rider down onto the ground. */
    public static final double SNAP_DISTANCE = 1.125;

    /** Length of a crash, in ticks. */
    public static final int CRASH_TICKS = 30;

    /** Speed lost against an obstacle that counts as a crash. */
    private static final double CRASH_LOSS = 0.5;

    /** Below this speed the edge guards apply. */
    private static final double EDGE_GUARD_SPEED = 0.2;

    /** Added to the rider's lift while crouching. */
    private static final double CROUCH_DROP = 0.125;

    public static boolean isActive(boolean clipped, boolean passenger, boolean flying,
                                   boolean inFluid, boolean gliding, boolean sleeping) {
        return clipped && !passenger && !flying && !inFluid && !gliding && !sleeping;
    }

    /**
     * Only a rider who was on the ground, is now airborne and is not moving
     * upward may be snapped down.
     */
    public static boolean shouldSnapDown(boolean wasOnGround, boolean onGroundNow, double vy) {
        // vy <= 0 keeps a rider moving upward off a jump from being pulled down.
        return wasOnGround && !onGroundNow && vy <= 0;
    }

    /**
     * The rider's body facing. A ski rider faces along the skis. A snowboard
     * is ridden sideways, so the body turns 90 degrees from the board, the
     * side set by the stance.
     */
    public static float bodyYaw(Gear gear, boolean goofy, float skiYaw) {
        // Any gear but SNOWBOARD, NONE included, faces along the skis.
        if (gear != Gear.SNOWBOARD) return skiYaw;
        // The result is not wrapped, so it can leave −180..180.
        return goofy ? skiYaw - 90f : skiYaw + 90f;
    }

    /** Snow spray thrown while braking, more at higher speed. */
    public static int sprayCount(boolean braking, double speed) {
        if (!braking || speed <= 0.1) return 0;
        // Speed 0.5 gives 5 particles. From 0.875 up the count stays at 8.
        return Math.min(8, 1 + (int) (speed * 8));
    }

    /** Whether edge guards apply at this speed. */
    public static boolean edgeGuards(double speed) {
        // The guards end at exactly 0.2.
        return speed < EDGE_GUARD_SPEED;
    }

    /**
     * Undoes a slow-down factor on a movement impulse, keeping the result
     * within -1..1. Factors outside 0..1 leave the impulse as it is.
     */
    public static float fullImpulse(float impulse, float slowFactor) {
        // Example: impulse 0.3 with factor 0.3 gives 1. Impulse 0.5 with factor 0.3 is clamped to
        // 1.
        if (slowFactor <= 0 || slowFactor >= 1) return impulse;
        return Math.max(-1f, Math.min(1f, impulse / slowFactor));
    }

    /** The rider's lift above the snow, raised while crouching. */
    public static double riderLift(double snow, boolean crouching) {
        // Crouching raises the lift by 0.125.
        return crouching ? snow + CROUCH_DROP : snow;
    }

    /** The damage a crash of that impact deals; none for a non-finite impact. */
    public static float crashDamage(double impact) {
        // Impacts up to 0.3 deal nothing. 0.5 deals 2, 1.0 deals 7.
        return Double.isFinite(impact) ? (float) Math.max(0, impact * 10 - 3) : 0f;
    }

    /**
     * A crash is when the movement actually made falls short of the wanted
     * movement by at least {@link #CRASH_LOSS}.
     */
    public static boolean isCrash(double wantDx, double wantDz, double gotDx, double gotDz) {
        // Only lengths are compared, so a deflection that keeps speed is no crash. Wanted 1.0 but
        // got 0.5 is a crash.
        return Math.hypot(wantDx, wantDz) - Math.hypot(gotDx, gotDz) >= CRASH_LOSS;
    }
}
