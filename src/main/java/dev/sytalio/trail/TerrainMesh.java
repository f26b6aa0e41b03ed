package dev.sytalio.trail;

/**
 * Helpers for the terrain heightmap: height lookup, smoothing and lighting.
 */
public final class TerrainMesh {

    /** Unit vector from a point on the surface toward the sun. */
    private static final double[] LIGHT = normalise(-0.55, 0.7, -0.45);

    private static final float BASE_LIGHT = 0.5f;
    /**
     * Brightness is 0.5 + 0.62 × lambert: 0.5 in full shadow and 1.12 facing the sun, with the
     * excess clipped at 255.
     */
    private static final float SUN_LIGHT = 0.62f;

    /// Shadowed slopes lose a little red and gain a little blue, so they read cooler.
    private static final float RED_COOL = 0.12f;
    /**
     * At lambert 0, blue is multiplied by 1.10 and red by 0.88. At lambert 1 neither changes.
     */
    private static final float BLUE_COOL = 0.10f;

    private TerrainMesh() {
    }

    /**
     * Height at fractional grid coordinates, clamped to the grid. x is the sample column, z the row.
     *
     * <p>Each cell is split into two triangles and the height is taken from the plane of the one
     * the point lies in, with the cell's corners a, b (x + 1), c (z + 1) and d (both):</p>
     *
     * <pre>
     *   a + xg(b − a) + zg(c − a)                  xg + zg ≤ 1
     *   d + (1 − xg)(c − d) + (1 − zg)(b − d)      xg + zg &gt; 1
     * </pre>
     *
     * <p>A grid narrower than two samples on either axis returns the nearest sample.</p>
     */
    public static float heightAt(float[] h, int width, int depth, double gx, double gz) {
        // Points off the grid take the height at its edge.
        double cx = Math.max(0, Math.min(width - 1, gx));
        double cz = Math.max(0, Math.min(depth - 1, gz));

        if (width < 2 || depth < 2) return h[(int) Math.round(cz) * width + (int) Math.round(cx)];

        // off the +max edge the span backs up a cell, leaving the fraction at the far edge
        int x0 = Math.min((int) Math.floor(cx), width - 2);
        // Example: width 5 with gx 4 gives x0 = 3 and xg = 1, which lands on corner b's column.
        int z0 = Math.min((int) Math.floor(cz), depth - 2);

        float xg = (float) (cx - x0);
        float zg = (float) (cz - z0);

        float a = h[z0 * width + x0];
        float b = h[z0 * width + x0 + 1];
        float c = h[(z0 + 1) * width + x0];
        float d = h[(z0 + 1) * width + x0 + 1];

        // two triangles, split on the diagonal running from b to c
        return (xg + zg <= 1)
            ? a + xg * (b - a) + zg * (c - a)
            : d + (1 - xg) * (c - d) + (1 - zg) * (b - d);
    }

    /**
     * Soften the grid in place.
     *
     * <p>Each pass blends every interior sample toward the equal-weight mean of its 3×3
     * neighbourhood by {@code blend}; the rim stays as it is. Grids narrower than three samples on
     * either axis are left untouched.</p>
     */
    public static void smooth(float[] h, int width, int depth, float blend, int passes) {
        if (width < 3 || depth < 3) return;

        for (int pass = 0; pass < passes; pass++) {
            // Every pass reads only the previous pass's values. Blending in place would feed
            // updated neighbours into later samples.
            float[] next = h.clone();

            for (int z = 1; z < depth - 1; z++) {
                for (int x = 1; x < width - 1; x++) {
                    float mean = 0;
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            mean += h[(z + dz) * width + (x + dx)];
                        }
                    }
                    // The mean includes the centre sample. A blend of 0 leaves the grid unchanged,
                    // and 1 replaces each sample with its mean.
                    next[z * width + x] = h[z * width + x] * (1 - blend) + (mean / 9) * blend;
                }
            }

            // Writes back into the caller's array.
            System.arraycopy(next, 0, h, 0, h.length);
        }
    }

    /**
     * Lambert brightness {@code N·L} at one grid point, clamped to the lit side. The normal comes
     * from central differences, with edges clamped.
     */
    public static float lambert(float[] h, int width, int depth, int x, int z, float verticalScale) {
        float dhdx = (at(h, width, depth, x + 1, z) - at(h, width, depth, x - 1, z)) / 2f;
        float dhdz = (at(h, width, depth, x, z + 1) - at(h, width, depth, x, z - 1)) / 2f;

        // Slope scaled by verticalScale before the normal is taken.
        double[] n = normalise(-verticalScale * dhdx, 1, -verticalScale * dhdz);

        // Both vectors are unit length, so this is the cosine. Flat ground, with normal (0, 1, 0),
        // gets about 0.70.
        double dot = n[0] * LIGHT[0] + n[1] * LIGHT[1] + n[2] * LIGHT[2];
        // Slopes facing away from the sun get 0, not a negative value.
        return (float) Math.max(0, dot);
    }

    /** Light a packed 0xRRGGBB colour by a Lambert term, clamping each channel. */
    public static int shade(int hexColour, float lambert) {
        float diffuse = BASE_LIGHT + SUN_LIGHT * lambert;
        float blueScale = 1 + BLUE_COOL * (1 - lambert);
        float redScale = 1 - RED_COOL * (1 - lambert);

        // Example: white at lambert 0 becomes r 112, g 128, b 140. At lambert 1 every channel
        // clips to 255.
        int r = channel(((hexColour >> 16) & 0xFF) * redScale * diffuse);
        int g = channel(((hexColour >> 8) & 0xFF) * diffuse);
        int b = channel((hexColour & 0xFF) * diffuse * blueScale);

        return (r << 16) | (g << 8) | b;
    }

    private static int channel(double value) {
        // Rounds to nearest, then clamps, so a channel never spills into its neighbour's bits.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static float at(float[] h, int width, int depth, int x, int z) {
        int cx = Math.max(0, Math.min(width - 1, x));
        int cz = Math.max(0, Math.min(depth - 1, z));
        return h[cz * width + cx];
    }

    private static double[] normalise(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // The length is never zero here, since every call passes y = 1 or the fixed light vector.
        return new double[] { x / len, y / len, z / len };
    }
}
