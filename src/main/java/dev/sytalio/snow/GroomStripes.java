package dev.sytalio.snow;

// Which way the groom stripes run on a tile: 1 and 2 are straight and at right
// angles to each other, 3 and 4 are the two diagonals.
public final class GroomStripes {

    // stripe kind by yaw in eighth turns; stripes repeat every half turn
    private static final int[] BY_HEADING = {1, 4, 2, 3};

    private GroomStripes() {
    }

    /**
     * Yaw is rounded to eighth turns and wraps every half turn. Examples: 45 gives 4, 90 gives 2,
     * 135 and -45 give 3.
     */
    public static int along(float yaw) {
        return BY_HEADING[Math.floorMod(Math.round(yaw / 45f), 4)];
    }

    /**
     * Any value of 3 or more counts as diagonal.
     */
    public static boolean diagonal(int stripes) {
        return stripes >= 3;
    }

    // Texture coordinates for position (x,z) within the tile.
    public static double[] uv(int stripes, double x, double z) {
        return switch (stripes) {
            case 2 -> new double[] {z, x};        // u and v swapped
            case 4 -> new double[] {1.0 - x, z};  // u mirrored
            default -> new double[] {x, z};
        };
    }
}
