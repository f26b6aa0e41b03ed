package dev.sytalio.snow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the faces of one snow cell: the top surface, fanned around the
 * {@link SnowShape#center} and clipped to the cell's block, and wall
 * strips on each side. Collinear corners are dropped and polygons are
 * split into faces of at most four corners.
 */
public final class SnowMesh {
    /**
     * Float tolerance for the band tests in inBand.
     */
    private static final double NOTHING = 1e-9;

    private SnowMesh() {
    }

    /**
     * @param shape      the cell's surface
     * @param blockY     the y of the block being meshed
     * @param topBlock   whether this is the column's top block; its surface is
     *                   not clipped from above and it gets walls above the block
     * @param neighbours the neighbouring edge heights by side; a wall is only
     *                   drawn above them
     * @param hidden     sides whose wall within the block is skipped
     * @param above      sides whose wall above the block is skipped
     */
    public static List<SnowFace> cell(SnowShape shape, int blockY, boolean topBlock,
                                      Map<Side, double[]> neighbours, Set<Side> hidden, Set<Side> above) {
        List<SnowFace> out = new ArrayList<>();
        surface(shape, blockY, topBlock, out);
        for (Side side : Side.values()) {
            double[] neighbour = neighbours.get(side);
            if (!hidden.contains(side)) {
                // The wall within the block spans its full height and is then clipped below the
                // cell's own edge and above the neighbour's edge.
                band(shape, blockY, blockY + 1, side, neighbour, out);
            }
            if (topBlock && !above.contains(side)) {
                wallAbove(shape, blockY + 1, side, neighbour, out);
            }
        }
        return out;
    }

    /**
     * The surface height over a 4×4 grid of the block, measured from its
     * bottom, clamped to 0..1 (0..2 for the top block) and rounded to
     * sixteenths.
     */
    public static double[][] steps(SnowShape shape, int blockY, boolean topBlock) {
        // The top block is not clipped from above, so its heights may reach a block above it.
        double ceiling = topBlock ? 2.0 : 1.0;
        double[][] out = new double[4][4];
        for (int a = 0; a < 4; a++) {
            for (int b = 0; b < 4; b++) {
                double height = shape.heightAt((a + 0.5) / 4.0, (b + 0.5) / 4.0) - blockY;
                double clamped = Math.max(0.0, Math.min(ceiling, height));
                // Example: a clamped height of 0.53 becomes 8.48 sixteenths, which rounds to 8,
                // giving 0.5.
                out[a][b] = Math.round(clamped * 16.0) / 16.0;
            }
        }
        return out;
    }

    private static void surface(SnowShape s, int blockY, boolean topBlock, List<SnowFace> out) {
        double[] nw = {0, s.nw(), 0};
        double[] ne = {1, s.ne(), 0};
        double[] sw = {0, s.sw(), 1};
        double[] se = {1, s.se(), 1};
        double[] ctr = {0.5, s.center(), 0.5};
        // A single quad is used only when the whole surface is one plane and every corner lies
        // within the block. Otherwise the four triangles keep the centre's bend, and each triangle
        // is clipped on its own.
        if (s.planar() && inBand(nw, blockY, topBlock) && inBand(ne, blockY, topBlock)
                && inBand(sw, blockY, topBlock) && inBand(se, blockY, topBlock)) {
            // A flat surface inside the block is a single quad.
            out.add(new SnowFace(null, List.of(nw, sw, se, ne)));
            return;
        }
        // Each triangle keeps the same winding as the quad nw, sw, se, ne.
        double[][][] fan = {
            {nw, ctr, ne},
            {nw, sw, ctr},
            {sw, se, ctr},
            {se, ne, ctr}
        };
        for (double[][] triangle : fan) {
            // Clip to the block's bottom, and to its top unless this is the top block.
            List<double[]> poly = List.of(triangle);
            // Keeps the part at or above the block's bottom.
            poly = clip(poly, p -> p[1] - blockY);
            if (!topBlock) {
                poly = clip(poly, p -> (blockY + 1) - p[1]);
            }
            add(out, null, poly);
        }
    }

    private static boolean inBand(double[] p, int blockY, boolean topBlock) {
        // Tolerant of float error.
        if (p[1] < blockY - NOTHING) {
            return false;
        }
        // The top block has no upper limit.
        return topBlock || p[1] <= blockY + 1 + NOTHING;
    }

    /** The wall above the block, up to the higher corner of the edge. */
    private static void wallAbove(SnowShape s, int b, Side side, double[] neighbour, List<SnowFace> out) {
        double[] e = s.edge(side);
        // An edge at or below the block's top leaves an empty wall.
        band(s, b, Math.max(b, Math.max(e[0], e[1])), side, neighbour, out);
    }

    private static void band(SnowShape s, double lo, double hi, Side side, double[] neighbour,
                             List<SnowFace> out) {
        double[] e = s.edge(side);
        List<double[]> poly = List.of(
            new double[] {0, lo},
            new double[] {1, lo},
            new double[] {1, hi},
            new double[] {0, hi});
        // Keeps the part of the wall at or below the straight line between the edge's two corner
        // heights.
        poly = clip(poly, p -> e[0] + (e[1] - e[0]) * p[0] - p[1]);
        if (neighbour != null) {
            // Only the part above the neighbour's edge shows.
            poly = clip(poly, p -> p[1] - (neighbour[0] + (neighbour[1] - neighbour[0]) * p[0]));
        }
        List<double[]> quad = new ArrayList<>(poly.size());
        for (double[] p : poly) {
            quad.add(switch (side) {
                case NORTH -> new double[] {p[0], p[1], 0};
                case SOUTH -> new double[] {p[0], p[1], 1};
                case WEST -> new double[] {0, p[1], p[0]};
                case EAST -> new double[] {1, p[1], p[0]};
            });
        }
        // Opposite walls share a corner mapping, so one of each pair is reversed to give it the
        // opposite winding.
        if (side == Side.NORTH || side == Side.EAST) {
            Collections.reverse(quad);
        }
        add(out, side, quad);
    }

    private interface Inside {
        double of(double[] p);
    }

    /** Sutherland–Hodgman against one half-space. */
    private static List<double[]> clip(List<double[]> poly, Inside inside) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < poly.size(); i++) {
            double[] a = poly.get(i);
            double[] b = poly.get((i + 1) % poly.size());
            double da = inside.of(a);
            double db = inside.of(b);
            // A corner lying exactly on the plane counts as inside.
            if (da >= 0) {
                out.add(a);
            }
            // A cut is made only on a strict sign change, so da - db is never 0. An edge that only
            // touches the plane adds no extra corner.
            if (da > 0 && db < 0 || da < 0 && db > 0) {
                double[] cut = new double[a.length];
                for (int k = 0; k < a.length; k++) {
                    cut[k] = a[k] + (b[k] - a[k]) * da / (da - db);
                }
                out.add(cut);
            }
        }
        return out;
    }

    /** Drops collinear corners, then splits the polygon into faces of at most four corners. */
    private static void add(List<SnowFace> out, Side side, List<double[]> poly) {
        List<double[]> p = new ArrayList<>(poly);
        // After each removal the scan restarts from the first corner, and it stops once fewer than
        // three corners remain.
        for (int i = 0; i < p.size() && p.size() >= 3; i++) {
            double[] a = p.get((i + p.size() - 1) % p.size());
            double[] b = p.get(i);
            double[] c = p.get((i + 1) % p.size());
            if (straight(a, b, c)) {
                p.remove(i);
                i = -1;
            }
        }
        // Fan split: keeps corners 0 and 3 for the next face. Example: six corners give 0,1,2,3,
        // then 0,3,4,5.
        while (p.size() > 4) {
            out.add(new SnowFace(side, List.copyOf(p.subList(0, 4))));
            p.remove(2);
            p.remove(1);
        }
        // A polygon clipped to fewer than three corners adds no face.
        if (p.size() >= 3) {
            out.add(new SnowFace(side, List.copyOf(p)));
        }
    }

    /** Whether three points lie on one line. */
    private static boolean straight(double[] a, double[] b, double[] c) {
        double ux = b[0] - a[0];
        double uy = b[1] - a[1];
        double uz = b[2] - a[2];
        double vx = c[0] - b[0];
        double vy = c[1] - b[1];
        double vz = c[2] - b[2];
        double cx = uy * vz - uz * vy;
        double cy = uz * vx - ux * vz;
        double cz = ux * vy - uy * vx;
        // Squared length of the cross product; 1e-18 is a length below 1e-9.
        return cx * cx + cy * cy + cz * cz < 1e-18;
    }
}
