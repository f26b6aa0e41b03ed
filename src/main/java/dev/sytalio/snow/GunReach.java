package dev.sytalio.snow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The columns a gun's snow lands on, relative to the gun: a widening fan or a
// narrow plume, stretched or shortened by the barrel's pitch.
public final class GunReach {

    public enum Kind { FAN, FIXED }

    private static final int FAN_LENGTH = 14;
    private static final int FAN_HALF_FAR = 6;
    private static final int PLUME_LENGTH = 22;
    private static final int PLUME_HALF = 2;
    private static final int LAPS = 8;

    private static final double FULL = 0.5;

    private GunReach() {
    }

    public static int[][] columns(Kind kind, int facing) {
        return columns(kind, GunAim.yawOfFacing(facing), GunAim.defaultPitch(kind));
    }

    // Range relative to the default pitch, by sin(2 * pitch) with pitch capped at 45
    // degrees, kept between 0.3 and 1.5.
    public static double rangeFactor(Kind kind, double pitchDegrees) {
        // At the default pitch the factor is 1.
        double usual = Math.sin(Math.toRadians(2 * GunAim.defaultPitch(kind)));
        double here = Math.sin(Math.toRadians(2 * Math.min(pitchDegrees, 45.0)));
        return Math.max(0.3, Math.min(1.5, here / usual));
    }

    /**
     * Forward is (-sin yaw, cos yaw) and side is at right angles to it. A fan widens to
     * FAN_HALF_FAR at FAN_LENGTH (3 each side at 7 ahead), while the plume stays PLUME_HALF wide.
     */
    public static int[][] columns(Kind kind, double yaw, double pitch) {
        double radians = Math.toRadians(yaw);
        double forwardX = -Math.sin(radians);
        double forwardZ = Math.cos(radians);
        double sideX = Math.cos(radians);
        double sideZ = Math.sin(radians);
        int length = (int) Math.round((kind == Kind.FAN ? FAN_LENGTH : PLUME_LENGTH) * rangeFactor(kind, pitch));
        Set<Long> seen = new HashSet<>();
        List<int[]> out = new ArrayList<>();
        for (int ahead = 1; ahead <= length; ahead++) {
            int half = kind == Kind.FAN ? (int) Math.round(ahead * FAN_HALF_FAR / (double) FAN_LENGTH) : PLUME_HALF;
            for (int side = -half; side <= half; side++) {
                int dx = (int) Math.round(ahead * forwardX + side * sideX);
                int dz = (int) Math.round(ahead * forwardZ + side * sideZ);
                // Rounding can map two offsets to one column, so repeats are skipped, as is the
                // gun's own column. The key packs dx into the high 32 bits and dz into the low 32.
                if (dx == 0 && dz == 0 || !seen.add(((long) dx << 32) ^ (dz & 0xffffffffL))) {
                    continue;
                }
                out.add(new int[] {dx, dz});
            }
        }
        return out.toArray(new int[0][]);
    }

    // The order columns are served in: up to LAPS laps over the columns, each lap
    // visiting every column still owed one. Columns within FULL of the range get
    // every lap; farther ones get fewer, down to one at the far end.
    public static int[][] schedule(Kind kind, double yaw, double pitch) {
        int[][] columns = columns(kind, yaw, pitch);
        int length = (int) Math.round((kind == Kind.FAN ? FAN_LENGTH : PLUME_LENGTH) * rangeFactor(kind, pitch));
        int[] laps = new int[columns.length];
        int total = 0;
        for (int i = 0; i < columns.length; i++) {
            // Past FULL, strength falls linearly to 0.125 at full range. Example: far 0.75 gives
            // 0.5625, so 5 laps. Corners beyond range get 1 lap.
            double far = Math.hypot(columns[i][0], columns[i][1]) / Math.max(1, length);
            double strength = far <= FULL ? 1.0 : Math.max(0.125, 1.0 - (far - FULL) / (1.0 - FULL) * 0.875);
            laps[i] = Math.max(1, Math.min(LAPS, (int) Math.ceil(strength * LAPS - 1e-9)));
            total += laps[i];
        }
        int[][] order = new int[total][];
        int at = 0;
        // Ordered lap by lap, so every column is served once before any column is served twice.
        for (int lap = 0; lap < LAPS; lap++) {
            for (int i = 0; i < columns.length; i++) {
                if (lap < laps[i]) {
                    order[at++] = columns[i];
                }
            }
        }
        return order;
    }
}
