/*
 * Advances one rider's ski state by one tick, choosing a model by surface. Snow carves, ice carves
 * with ice tuning, dry ground steers straight to the look and damps, and air keeps speed less drag
 * while turning slowly. Each call reads the previous SkiState, the input, the slope and a config,
 * and returns a new state without keeping anything between calls. The wrap, turn and forward
 * helpers work in degrees and are shared with Poles and Slope.
 */
package dev.sytalio.ski;

/** One tick of the carving model. Pure geometry — no MC types. */
public final class SkiPhysics {

    private SkiPhysics() {}

    public static SkiState step(SkiState s, SkiInput in, Surface surface, Slope slope, SkiConfig c) {
        return switch (surface) {
            case SNOW -> onSnow(s, in, slope, c);
            // Braking on ice ignores the slope's pull.
            case ICE -> onSnow(s, in, in.brake() ? Slope.FLAT : slope, c.onIce());
            case OFF_SNOW -> offSnow(s, in, c);
            case AIR -> inAir(s, in, c);
        };
    }

    /**
     * Turns the skis, or swings them across the travel direction while
     * braking, then applies the slope's pull. When not braking, grip sheds
     * sideways speed and puts part of it back along the skis. Then drag,
     * friction and braking, pushing, and the speed cap.
     */
    private static SkiState onSnow(SkiState s, SkiInput in, Slope slope, SkiConfig c) {
        // Clamping keeps an out-of-range edge from overshooting the edge angle or turn rate.
        float edge = Math.max(-1, Math.min(1, in.edge()));
        float amount = Math.abs(edge);
        float yaw;
        int brakeSide = 0;
        if (in.brake()) {
            // With no velocity there is no travel direction, so the ski yaw stands in.
            float travelYaw = s.speed() > 0 ? yawOf(s.vx(), s.vz()) : s.skiYaw();
            if (edge != 0) {
                brakeSide = edge > 0 ? 1 : -1;
            } else if (s.brakeSide() != 0) {
                brakeSide = s.brakeSide();
            } else {
                // With no edge and no remembered side, the skis swing the way they already lean;
                // skis at 100 and travel at 90 give wrap(10) ≥ 0, so side 1.
                brakeSide = wrap(s.skiYaw() - travelYaw) < 0 ? -1 : 1;
            }
            // Travel 0 with side 1 targets 90, so skis at 0 reach 25 this tick at brakeTurnRate
            // 25.
            yaw = s.speed() > 0
                    ? turn(s.skiYaw(), travelYaw + 90 * brakeSide, c.brakeTurnRate())
                    : s.skiYaw();
        } else {
            // With the default tuning at half edge, this gives 7 degrees per tick.
            float rate = lerp(c.turnRate(), c.edgeTurnRate(), amount);
            yaw = turn(s.skiYaw(), in.lookYaw() + edge * c.edgeAngle(), rate);
        }
        // Dividing by sqrt(1+x²+z²) bounds the pull; slope (1,0) pulls 0.040/√2 ≈ 0.028 toward -x.
        double steepness = Math.sqrt(1 + slope.x() * slope.x() + slope.z() * slope.z());
        double vx = s.vx() - c.gravity() * slope.x() / steepness;
        double vz = s.vz() - c.gravity() * slope.z() / steepness;
        if (!in.brake()) {
            double fx = forwardX(yaw);
            double fz = forwardZ(yaw);
            // Velocity splits into the part along the new ski heading and the part across it.
            double along = vx * fx + vz * fz;
            double acrossX = vx - along * fx;
            double acrossZ = vz - along * fz;
            double across = Math.hypot(acrossX, acrossZ);
            double keep = 1 - lerp(c.grip(), c.edgeGrip(), amount);
            // Along 0.3 and across 0.4 with grip 0.30 keep 0.28 across, so speed drops from 0.5 to
            // about 0.410 and 0.0896 is lost; retention 0.97 adds back about 0.087, giving along ≈
            // 0.387.
            double lost = Math.hypot(along, across) - Math.hypot(along, across * keep);
            // copySign keeps skis sliding backward moving backward.
            along += Math.copySign(lost * lerp(c.retention(), c.edgeRetention(), amount), along);
            vx = along * fx + acrossX * keep;
            vz = along * fz + acrossZ * keep;
        }
        double speed = Math.hypot(vx, vz);
        // Drag, friction and braking; braking below stopSpeed stops the rider.
        double speedAfter = Math.max(0, speed * (1 - c.drag()) - c.friction()
                - (in.brake() ? c.brakeDecel() : 0));
        if (in.brake() && speedAfter < c.stopSpeed()) speedAfter = 0;
        // Scaling keeps the direction; zero speed gives 0 rather than dividing by zero.
        double scale = speed > 0 ? speedAfter / speed : 0;
        vx *= scale;
        vz *= scale;
        double coasting = Math.hypot(vx, vz);
        double pushLimit = slope.pushLimit(yaw, c.pushMaxSpeed());
        // Pushing only acts below the push limit and is clipped to it.
        if (in.push() && !in.brake() && coasting < pushLimit) {
            vx += c.pushAccel() * forwardX(yaw);
            vz += c.pushAccel() * forwardZ(yaw);
            double pushed = Math.hypot(vx, vz);
            if (pushed > pushLimit) {
                vx *= pushLimit / pushed;
                vz *= pushLimit / pushed;
            }
        }
        // A rider already above the cap keeps that speed less a small bleed,
        // up to a quarter above the cap.
        double carried = Math.min(s.speed() - SPEED_BLEED, c.maxSpeed() * 1.25);
        // With cap 1.4, previous speed 1.6 gives limit 1.585; previous 2.0 gives min(1.985, 1.75)
        // = 1.75.
        double limit = Math.max(c.maxSpeed(), carried);
        double total = Math.hypot(vx, vz);
        if (total > limit) {
            vx *= limit / total;
            vz *= limit / total;
        }
        return new SkiState(vx, vz, yaw, brakeSide);
    }

    private static SkiState offSnow(SkiState s, SkiInput in, SkiConfig c) {
        // Off snow the skis face the look at once and brakeSide resets.
        float yaw = wrap(in.lookYaw());
        double vx = s.vx();
        double vz = s.vz();
        if (in.push()) {
            vx += c.offSnowAccel() * forwardX(yaw);
            vz += c.offSnowAccel() * forwardZ(yaw);
        }
        // Damping applies after the push, so with 0.6 and no push the speed falls to 60% each
        // tick.
        return new SkiState(vx * c.offSnowDamping(), vz * c.offSnowDamping(), yaw, 0);
    }

    private static SkiState inAir(SkiState s, SkiInput in, SkiConfig c) {
        // Only horizontal velocity is modelled, so air just bleeds airDrag while the skis turn
        // toward the look.
        float yaw = turn(s.skiYaw(), in.lookYaw(), c.turnRate());
        return new SkiState(
                s.vx() * (1 - c.airDrag()),
                s.vz() * (1 - c.airDrag()),
                yaw, 0);
    }

    /** Speed lost per tick while carrying speed above the cap. */
    private static final double SPEED_BLEED = 0.015;

    /**
     * Maps to -180..<180, e.g. 190 to -170 and -190 to 170.
     */
    static float wrap(float degrees) {
        float d = degrees % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /**
     * Moves at most rate the short way round; from 170 toward -170 the delta is 20.
     */
    static float turn(float from, float to, float rate) {
        float delta = wrap(to - from);
        return wrap(from + Math.max(-rate, Math.min(rate, delta)));
    }

    /**
     * Inverts forwardX/forwardZ: velocity (0,1) gives 0 and (-1,0) gives 90.
     */
    static float yawOf(double vx, double vz) {
        return (float) Math.toDegrees(Math.atan2(-vx, vz));
    }

    static double forwardX(float yaw) {
        return -Math.sin(Math.toRadians(yaw));
    }

    static double forwardZ(float yaw) {
        return Math.cos(Math.toRadians(yaw));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
