package dev.sytalio.snow;

/**
 * Shading of a snow surface by its normal.
 */
public final class SnowShade {
    private SnowShade() {
    }

    /**
     * Mixes the shade of each axis by the squared components of the
     * normal (nx, ny, nz).
     */
    public static double of(double nx, double ny, double nz, double eastWest, double up, double northSouth) {
        // For a unit normal the weights sum to 1, so the result lies between the smallest and
        // largest of the three shades.
        return nx * nx * eastWest
            + ny * ny * up
            + nz * nz * northSouth;
    }
}
