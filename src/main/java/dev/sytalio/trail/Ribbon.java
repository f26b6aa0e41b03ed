package dev.sytalio.trail;

import java.util.function.DoubleBinaryOperator;

/**
 * A strip of fixed width laid flat along a polyline, following a height function.
 *
 * <p>Pure geometry: given the line and a height function it returns vertices and indices.</p>
 */
public final class Ribbon {

    /**
     * One builder call's output: parallel {@code xyz} floats and triangle indices.
     *
     * @param vertices two {@code xyz} vertices per sample, one for each edge, the samples in order
     * @param indices  six corners per quad between neighbouring samples
     */
    public record Mesh(float[] vertices, int[] indices) {}

    private Ribbon() {}

    /**
     * @param xs     the line's x coordinates
     * @param zs     the line's z coordinates, as many as {@code xs}; fewer than two points give an
     *               empty mesh
     * @param width  full width of the strip
     * @param height the height function to follow, given x and z
     * @param lift   world units above the sampled surface
     */
    public static Mesh strip(double[] xs, double[] zs, double width, DoubleBinaryOperator height, double lift) {
        int n = xs.length;
        if (n < 2) return new Mesh(new float[0], new int[0]);

        // Three floats per vertex, two vertices per sample. Five samples give 30 floats, and their
        // four quads give 24 indices.
        float[] vertices = new float[n * 2 * 3];
        int[] indices = new int[(n - 1) * 6];
        double half = width / 2.0;

        for (int i = 0; i < n; i++) {
            // Repeated points are skipped when finding the direction, so a duplicate sample still
            // gets a full-width cross-section.
            double[] flow = direction(xs, zs, i);
            // The two edges, half the width to either side, perpendicular to the line's direction.
            double[][] along = {
                { xs[i] + flow[1] * half, zs[i] - flow[0] * half },
                { xs[i] - flow[1] * half, zs[i] + flow[0] * half },
            };

            // Example: heading +x with width 4, side 0 lies at z − 2 and side 1 at z + 2. Height
            // is sampled at each edge, not on the centre line.
            for (int side = 0; side < 2; side++) {
                // Sample i's vertices are 2i (side 0) and 2i + 1 (side 1).
                int v = (i * 2 + side) * 3;
                vertices[v] = (float) along[side][0];
                vertices[v + 1] = (float) (height.applyAsDouble(along[side][0], along[side][1]) + lift);
                vertices[v + 2] = (float) along[side][1];
            }

            if (i > 0) {
                // Two triangles joining the previous pair of edge vertices to this one.
                int j = i * 2;
                // Quad i − 1 owns six index slots, starting at (i − 1) × 6.
                int q = (i - 1) * 6;
                // Both triangles list their corners in the same rotational order, so the whole
                // strip winds one way.
                indices[q] = j - 2;
                indices[q + 1] = j - 1;
                indices[q + 2] = j;
                indices[q + 3] = j - 1;
                indices[q + 4] = j + 1;
                indices[q + 5] = j;
            }
        }

        return new Mesh(vertices, indices);
    }

    /**
     * The line's unit direction at sample {@code i}: toward the next distinct point, else from the
     * previous distinct one, else +x.
     */
    private static double[] direction(double[] xs, double[] zs, int i) {
        for (int j = i + 1; j < xs.length; j++) {
            double[] flow = unit(xs[j] - xs[i], zs[j] - zs[i]);
            if (flow != null) return flow;
        }

        for (int j = i - 1; j >= 0; j--) {
            double[] flow = unit(xs[i] - xs[j], zs[i] - zs[j]);
            if (flow != null) return flow;
        }

        // Reached only when every point coincides; the strip then lies across the z axis.
        return new double[] { 1, 0 };
    }

    /** Unit vector along {@code dx, dz}, or {@code null} if it has next to no length. */
    private static double[] unit(double dx, double dz) {
        double length = Math.hypot(dx, dz);
        // Points closer than 1e-9 count as the same point.
        if (length < 1e-9) return null;
        return new double[] { dx / length, dz / length };
    }

}
