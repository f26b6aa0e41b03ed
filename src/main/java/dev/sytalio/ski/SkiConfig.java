package dev.sytalio.ski;

/**
 * Tuning for one ride on snow. Speeds are blocks per tick, rates are degrees
 * per tick. Every field has a consumer in {@link SkiPhysics}.
 *
 * <ul>
 *   <li>{@code gravity} — pull along the local slope fall line</li>
 *   <li>{@code drag} — fractional speed loss per tick</li>
 *   <li>{@code friction} — flat speed loss per tick</li>
 *   <li>{@code turnRate} — turn rate with no edge input</li>
 *   <li>{@code edgeTurnRate} — turn rate at full edge input</li>
 *   <li>{@code edgeAngle} — yaw offset from the look direction at full edge input</li>
 *   <li>{@code grip} — share of sideways velocity shed with no edge input</li>
 *   <li>{@code edgeGrip} — share of sideways velocity shed at full edge input</li>
 *   <li>{@code retention} — share of the shed speed put back along the skis, no edge input</li>
 *   <li>{@code edgeRetention} — the same at full edge input</li>
 *   <li>{@code brakeTurnRate} — turn rate while swinging the skis across to brake</li>
 *   <li>{@code brakeDecel} — extra speed loss per tick while braking</li>
 *   <li>{@code stopSpeed} — braking below this speed stops the rider</li>
 *   <li>{@code pushAccel} — acceleration per tick while pushing</li>
 *   <li>{@code pushMaxSpeed} — highest speed pushing reaches on a flat</li>
 *   <li>{@code maxSpeed} — speed cap</li>
 *   <li>{@code airDrag} — fractional speed loss per tick in the air</li>
 *   <li>{@code offSnowDamping} — velocity factor per tick on dry ground</li>
 *   <li>{@code offSnowAccel} — acceleration while pushing on dry ground</li>
 * </ul>
 */
public record SkiConfig(
        double gravity,
        double drag,
        double friction,
        float turnRate,
        float edgeTurnRate,
        float edgeAngle,
        double grip,
        double edgeGrip,
        double retention,
        double edgeRetention,
        float brakeTurnRate,
        double brakeDecel,
        double stopSpeed,
        double pushAccel,
        double pushMaxSpeed,
        double maxSpeed,
        double airDrag,
        double offSnowDamping,
        double offSnowAccel
) {
    /** Tuning for skis. */
    public static final SkiConfig DEFAULT = new SkiConfig(
            0.040, 0.006, 0.0012,
            5.0f, 9.0f, 30.0f,
            0.30, 0.60, 0.97, 0.90, 25.0f,
            0.05, 0.03,
            0.03, 0.35,
            1.4,
            0.006,
            0.6, 0.12
    );

    /**
     * Tuning for a snowboard: slower flat turns, sharper edged turns,
     * different grip, and weaker pushing on snow and on dry ground.
     */
    public static final SkiConfig SNOWBOARD = new SkiConfig(
            DEFAULT.gravity, DEFAULT.drag, DEFAULT.friction,
            4.0f, 10.0f, DEFAULT.edgeAngle,
            0.25, 0.65, DEFAULT.retention, DEFAULT.edgeRetention, DEFAULT.brakeTurnRate,
            DEFAULT.brakeDecel, DEFAULT.stopSpeed,
            DEFAULT.pushAccel, 0.25,
            DEFAULT.maxSpeed, DEFAULT.airDrag,
            DEFAULT.offSnowDamping, 0.09
    );

    /** Share of the powder effect a snowboard feels. */
    public static final double BOARD_FLOAT = 0.6;

    /**
     * Every gear but SNOWBOARD, NONE included, gets DEFAULT.
     */
    public static SkiConfig of(Gear gear) {
        return gear == Gear.SNOWBOARD ? SNOWBOARD : DEFAULT;
    }

    /**
     * Ice: less drag, friction and grip, slower turns, weak braking and
     * pushing, and a higher top speed.
     */
    public SkiConfig onIce() {
        // For skis: grip 0.30 → 0.075, turnRate 5 → 3.5, maxSpeed 1.4 → 1.75.
        return new SkiConfig(gravity, drag * 0.6, friction * 0.5, turnRate * 0.7f,
                edgeTurnRate * 0.7f, edgeAngle, grip * 0.25, edgeGrip * 0.5,
                retention, edgeRetention, brakeTurnRate, brakeDecel * 0.35, stopSpeed,
                pushAccel * 0.6, pushMaxSpeed, maxSpeed * 1.25, airDrag,
                offSnowDamping, offSnowAccel);
    }

    /**
     * Crouched: much less drag and air drag, less friction, slower turns
     * and a higher top speed.
     */
    public SkiConfig tucked() {
        // For skis: drag 0.006 → 0.0021 and maxSpeed 1.4 → 1.75. Chained after onIce the caps
        // multiply, giving 1.4 × 1.25 × 1.25 ≈ 2.19.
        return new SkiConfig(gravity, drag * 0.35, friction * 0.7, turnRate * 0.5f,
                edgeTurnRate * 0.5f, edgeAngle, grip, edgeGrip,
                retention, edgeRetention, brakeTurnRate, brakeDecel, stopSpeed,
                pushAccel, pushMaxSpeed, maxSpeed * 1.25, airDrag * 0.35,
                offSnowDamping, offSnowAccel);
    }

    /**
     * Deep snow adds drag and friction, slows turning and lowers the top
     * speed. A snowboard feels it less.
     */
    public SkiConfig inPowder(double depth, Gear gear) {
        // Depth is clamped to 0..1, so deeper values saturate.
        double share = Math.max(0, Math.min(1, depth));
        // Squaring keeps shallow powder mild. Depth 0.5 gives e = 0.25 on skis and 0.15 on a
        // board.
        double e = share * share * (gear == Gear.SNOWBOARD ? BOARD_FLOAT : 1);
        // No depth returns this same instance.
        if (e == 0) return this;
        // At full depth on skis (e = 1): drag ×3, friction ×2, turn rates ×0.75, maxSpeed 1.4 →
        // 0.98.
        return new SkiConfig(gravity, drag * (1 + 2 * e), friction * (1 + e),
                (float) (turnRate * (1 - 0.25 * e)), (float) (edgeTurnRate * (1 - 0.25 * e)),
                edgeAngle, grip, edgeGrip,
                retention, edgeRetention, brakeTurnRate,
                brakeDecel, stopSpeed,
                pushAccel, pushMaxSpeed, maxSpeed * (1 - 0.3 * e),
                airDrag, offSnowDamping, offSnowAccel);
    }

    /**
     * The bonus is added in degrees to both rates, so the edge interpolation gains it at every
     * edge amount. With 5: 5 → 10 and 9 → 14.
     */
    public SkiConfig withTurnBonus(float bonus) {
        return new SkiConfig(gravity, drag, friction, turnRate + bonus, edgeTurnRate + bonus,
                edgeAngle, grip, edgeGrip, retention, edgeRetention, brakeTurnRate,
                brakeDecel, stopSpeed,
                pushAccel, pushMaxSpeed, maxSpeed, airDrag, offSnowDamping, offSnowAccel);
    }
}
