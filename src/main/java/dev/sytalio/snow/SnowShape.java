package dev.sytalio.snow;

/**
 * A cell's snow surface: heights at its four corners and its centre, in
 * blocks. The surface is four triangles, each spanning one side's two
 * corners and the centre.
 *
 * Cell-local units: x and z run 0..1 across the cell.
 *
 * @param center the height at the middle of the cell
 */
public record SnowShape(double nw, double ne, double sw, double se, double center) {
    /** Tolerance for treating the surface as one plane. */
    private static final double FLAT = 1e-9;

    /**
     * The height over a point of the cell, off the same triangles the mesh
     * uses (u runs east, v south, both 0..1).
     */
    public double heightAt(double u, double v) {
        double du = u - 0.5;
        double dv = v - 0.5;
        // -z is north.
        if (Math.abs(dv) >= Math.abs(du)) {
            boolean north = dv <= 0;
            double off = north ? v : 1.0 - v;
            double out = north ? nw : sw;
            double in = north ? ne : se;
            // On the side itself (off 0) this runs linearly from corner to corner. At the middle
            // (off 0.5) both corner weights are 0 and center has weight 1.
            return out * (1.0 - u - off) + in * (u - off) + center * 2.0 * off;
        }
        boolean west = du < 0;
        double off = west ? u : 1.0 - u;
        double out = west ? nw : ne;
        double in = west ? sw : se;
        return out * (1.0 - v - off) + in * (v - off) + center * 2.0 * off;
    }

    /** The corner heights at the two ends of one side. */
    public double[] edge(Side side) {
        return switch (side) {
            case NORTH -> new double[] {nw, ne};
            case SOUTH -> new double[] {sw, se};
            case WEST -> new double[] {nw, sw};
            case EAST -> new double[] {ne, se};
        };
    }

    /** Whether the corners lie on one plane and the centre lies on it too. */
    public boolean planar() {
        // Four corners lie on one plane when both diagonals have the same sum. The centre must
        // then be the midpoint of a diagonal.
        boolean diag = Math.abs(nw + se - ne - sw) < FLAT;
        return diag && Math.abs(center - (nw + se) / 2.0) < FLAT;
    }
}
