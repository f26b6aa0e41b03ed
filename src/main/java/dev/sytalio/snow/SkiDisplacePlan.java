package dev.sytalio.snow;

import dev.sytalio.ski.Gear;

/**
 * How much snow a moving ski or board pushes aside, and where moguls
 * may pile up from it. A ski running along its line of travel glides,
 * one turned far enough off the line carves, and a braking one brakes;
 * each moves more snow than the one before.
 */
public final class SkiDisplacePlan {
    /**
     * Holds only static rules for snow moved by skis; never instantiated.
     */
    private SkiDisplacePlan() {
    }

    public enum Kind {
        /** Too slow to move any snow. */
        NONE,
        /** Ski roughly along the line of travel. */
        GLIDE,
        /** Ski turned at least {@link #CARVE_FROM} degrees off the line. */
        CARVE,
        /** Braking. */
        BRAKE
    }

    /** At or below this speed no snow is moved. */
    public static final double STROLL = 3.0;
    /** From this speed on the per-block amount is at its largest. */
    public static final double FULL_PACE = 14.0;

    /** Per-block amount of a glide just above {@link #STROLL}. */
    public static final double GLIDE_LEAST = 0.4;
    /** Per-block amount of a glide at {@link #FULL_PACE} or faster. */
    public static final double GLIDE_MOST = 0.8;
    /** Multiplier on the glide amount while braking. */
    public static final double BRAKE_TIMES = 3.0;

    /** Slip, in degrees, from which a move counts as a carve. */
    public static final double CARVE_FROM = 10.0;
    /** Multiplier on the glide amount while carving. */
    public static final double CARVE_TIMES = 2.0;

    /** Least slope gradient on which moguls form. */
    public static final double MOGUL_FALL = 0.25;
    /** Least depth, in eighths, on which moguls form. */
    public static final int MOGUL_DEPTH = 4;
    /** How many eighths a mound may rise above the snow it came from. */
    public static final int MOGUL_ABOVE = 3;

    /** Most blocks one move may take. */
    public static final int MOST_PER_MOVE = 3;
    /** Multiplier for a snowboard. */
    public static final double BOARD_PLOUGH = 1.5;

    /** Which kind of displacement a move makes. */
    public static Kind kind(double speed, double slip, boolean braking) {
        // Checked before braking, so a brake at or below STROLL moves nothing. Exactly STROLL
        // counts as too slow, so perBlock's pace is always above 0 for any other kind.
        if (speed <= STROLL) {
            return Kind.NONE;
        }
        // Braking wins over slip, so a braking ski that is also turned counts as BRAKE, not CARVE.
        if (braking) {
            return Kind.BRAKE;
        }
        // Either side of the line counts; a slip of exactly CARVE_FROM is already a carve.
        return Math.abs(slip) >= CARVE_FROM ? Kind.CARVE : Kind.GLIDE;
    }

    /** The per-block amount, scaled up by {@link #BOARD_PLOUGH} for a snowboard. */
    public static double perBlock(double speed, double slip, boolean braking, Gear gear) {
        return perBlock(speed, slip, braking)
            * (gear == Gear.SNOWBOARD ? BOARD_PLOUGH : 1.0);
    }

    /** The budget of one move, taking the gear into account. */
    public static double budget(double speed, double slip, boolean braking, Gear gear) {
        // Example: a braking snowboard at speed 14 gives 0.8 * 3 * 1.5 = 3.6 per block, and 3.6 *
        // 14 / 20 = 2.52.
        return perBlock(speed, slip, braking, gear) * speed / 20.0;
    }

    /**
     * Snow moved per block passed: the glide amount grows linearly with speed
     * from {@link #STROLL} to {@link #FULL_PACE}, then is multiplied for a carve
     * or a brake.
     */
    public static double perBlock(double speed, double slip, boolean braking) {
        Kind kind = kind(speed, slip, braking);
        if (kind == Kind.NONE) {
            return 0.0;
        }
        // Clamped to 0..1, so speeds above FULL_PACE add nothing more. Example: speed 8.5 gives
        // 5.5 / 11 = 0.5, so base is 0.6.
        double pace = Math.max(0.0, Math.min(1.0, (speed - STROLL) / (FULL_PACE - STROLL)));
        double base = GLIDE_LEAST + (GLIDE_MOST - GLIDE_LEAST) * pace;
        return switch (kind) {
            case GLIDE -> base;
            case CARVE -> base * CARVE_TIMES;
            case BRAKE -> base * BRAKE_TIMES;
            // Never reached, since NONE has already returned 0.
            default -> 0.0;
        };
    }

    /** The budget of one move: the per-block amount scaled by speed / 20. */
    public static double budget(double speed, double slip, boolean braking) {
        // Example: a glide at 14 gives 0.8 * 14 / 20 = 0.56, and a brake at 14 gives 2.4 * 14 / 20
        // = 1.68.
        return perBlock(speed, slip, braking) * speed / 20.0;
    }

    /** Whole blocks a budget pays for, at most {@link #MOST_PER_MOVE}. */
    public static int takes(double budget) {
        // Rounds down, so a budget below 1 takes no block: 0.56 takes 0 and 1.68 takes 1. The cap
        // is applied after flooring.
        return (int) Math.min(MOST_PER_MOVE, Math.floor(budget));
    }

    /**
     * The signed angle from the heading to the ski's yaw, in degrees,
     * brought into -180..180.
     */
    public static double slip(double headingYaw, double skiYaw) {
        // Java's % keeps the dividend's sign, so d lies in -360..360 before folding. Example:
        // heading 350 and yaw 10 give -340, folded to 20.
        double d = (skiYaw - headingYaw) % 360.0;
        if (d > 180.0) {
            d -= 360.0;
        } else if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }

    /** The sign of a slip: 1, -1 or 0. */
    public static int swingSide(double slip) {
        return slip > 0.0 ? 1 : (slip < 0.0 ? -1 : 0);
    }

    /** The horizontal block offset {x, z} beside the heading on the given side. */
    public static int[] beside(double headingYaw, int side) {
        double rad = Math.toRadians(headingYaw);
        // A side of 0 gives {0, 0}. When both parts are equal in size, the x axis wins.
        double x = -Math.cos(rad) * side;
        double z = -Math.sin(rad) * side;
        if (Math.abs(x) >= Math.abs(z)) {
            return new int[] {(int) Math.signum(x), 0};
        }
        return new int[] {0, (int) Math.signum(z)};
    }

    /** Whether the snow is deep enough and the slope steep enough for moguls. */
    public static boolean isMogulSlope(double gradX, double gradZ, int beforeEighths) {
        // The tolerance keeps a gradient that is exactly MOGUL_FALL but off by float error on the
        // mogul side.
        return beforeEighths >= MOGUL_DEPTH && Math.hypot(gradX, gradZ) >= MOGUL_FALL - 1e-9;
    }

    /** A mound may rise at most {@link #MOGUL_ABOVE} eighths above its source. */
    public static boolean mayMound(int oldSurfaceEighths, int newSurfaceEighths) {
        return newSurfaceEighths <= oldSurfaceEighths + MOGUL_ABOVE;
    }

    /** The apex of a turn: where the swing changes side, or where a stop begins. */
    public static boolean isApex(int prevSide, int makingSide, boolean stopBegins) {
        // A side of 0 (a straight run) on either end is never a side change; only a stop begins an
        // apex there.
        return stopBegins || (prevSide != 0 && makingSide != 0 && prevSide != makingSide);
    }

    /** The side an apex's moguls go to. */
    public static int outside(int prevSide, int makingSide, boolean stopBegins) {
        // At a stop the moguls go to the side being swung to; at a side change they go to the side
        // just left.
        return stopBegins ? makingSide : prevSide;
    }
}
