package dev.sytalio.ski;

/**
 * Planting poles. At speed in a sharp turn, planting the inside pole gives
 * a turn bonus. Otherwise the plant pushes the skis forward, weaker when
 * facing uphill, and never past the push limit unless already faster.
 */
public final class Poles {

    public static final int TURN_TICKS = 8;

    private static final double TURNING_SPEED = 0.20;
    private static final float TURNING_ANGLE = 5.0f;
    public static final float TURN_BONUS = 5.0f;
    private static final double DOUBLE_PUSH = 0.15;
    private static final double SINGLE_PUSH = 0.07;
    private static final double MAX_PUSHED_SPEED = 0.45;

    private Poles() {}

    public static PoleEffect apply(Plant plant, SkiState s, float lookYaw, float edge,
                                   boolean braking, Slope slope) {
        // Braking or no plant leaves the state unchanged.
        if (braking || plant == Plant.NONE) return new PoleEffect(s, 0f);
        // The target uses the DEFAULT edge angle for any gear.
        float turn = SkiPhysics.wrap(lookYaw + edge * SkiConfig.DEFAULT.edgeAngle() - s.skiYaw());
        if (s.speed() >= TURNING_SPEED && Math.abs(turn) > TURNING_ANGLE) {
            // A negative turn makes LEFT the inside pole. BOTH is never inside and gets no bonus.
            boolean inside = plant == (turn < 0 ? Plant.LEFT : Plant.RIGHT);
            return new PoleEffect(s, inside ? TURN_BONUS : 0f);
        }
        double reach = slope.pushLimit(s.skiYaw(), MAX_PUSHED_SPEED);
        // The push shrinks with the push limit. On flat ground reach is 0.45 and the push is full.
        // Facing a full climb reach is 0.06, so a double push gives 0.15 × 0.06 / 0.45 = 0.02.
        double push = (plant == Plant.BOTH ? DOUBLE_PUSH : SINGLE_PUSH) * reach / MAX_PUSHED_SPEED;
        double vx = s.vx() + push * SkiPhysics.forwardX(s.skiYaw());
        double vz = s.vz() + push * SkiPhysics.forwardZ(s.skiYaw());
        // A plant never slows a rider already faster than reach.
        double limit = Math.max(s.speed(), reach);
        double speed = Math.hypot(vx, vz);
        if (speed > limit) {
            vx *= limit / speed;
            vz *= limit / speed;
        }
        return new PoleEffect(new SkiState(vx, vz, s.skiYaw(), s.brakeSide()), 0f);
    }
}
