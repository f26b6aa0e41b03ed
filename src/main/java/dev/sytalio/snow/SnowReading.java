package dev.sytalio.snow;

/**
 * Reads snow columns out of the world around a cell.
 */
public final class SnowReading {
    /** How many blocks a column read extends above and below the middle. */
    public static final int REACH = 2;
    /** How far above and below the centre's top a neighbour is searched. */
    private static final int SEARCH = 3;
    /** The largest surface difference at which a neighbour column is still taken. */
    private static final double FARTHEST = 3.0;

    private SnowReading() {
    }

    /** The number of snow layers at a block; 8 is a full block. */
    public interface Blocks {
        int layers(int x, int y, int z);
    }

    /**
     * One column read.
     *
     * @param topY the y of the column's top block
     * @param cut  whether the read stopped at its limit while still in full blocks
     */
    public record Found(SnowColumn column, int topY, boolean cut) {
    }

    /**
     * The 3×3 columns around a cell, null where none was found, and whether
     * any chosen read was cut off.
     */
    public record Around(SnowColumn[][] columns, boolean cut) {
    }

    /**
     * Reads the eight neighbours of a cell whose centre column is already
     * known, taking for each the column whose surface is nearest the centre's.
     */
    public static Around around(Blocks world, int x, int y, int z, Found centre) {
        SnowColumn[][] out = new SnowColumn[3][3];
        out[1][1] = centre.column();
        boolean cut = centre.cut();
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                if (cx == 0 && cz == 0) {
                    continue;
                }
                double bestDelta = FARTHEST;
                boolean bestCut = false;
                // The search is bounded both by the centre's top and by the read window around y.
                int hi = Math.min(centre.topY() + SEARCH, y + REACH);
                int lo = Math.max(centre.topY() - SEARCH, y - REACH);
                // The search runs from the top down, so with equal deltas the column read later
                // (the lower one) wins through the <= below.
                for (int probe = hi; probe >= lo; probe--) {
                    if (world.layers(x + cx, probe, z + cz) <= 0) {
                        continue;
                    }
                    Found found = column(world, x + cx, probe, z + cz, y);
                    // Continue below the column just read.
                    probe = Math.min(probe, found.column().bottom());
                    double delta = Math.abs(found.column().surface() - centre.column().surface());
                    // The search starts at FARTHEST, so a difference of exactly FARTHEST is still
                    // taken.
                    if (delta <= bestDelta) {
                        bestDelta = delta;
                        out[cx + 1][cz + 1] = found.column();
                        bestCut = found.cut();
                    }
                }
                // Only the chosen column's cut counts toward the result.
                cut |= bestCut;
            }
        }
        return new Around(out, cut);
    }

    /**
     * Reads the column through (x, y, z), which must hold snow, going no
     * further than {@link #REACH} blocks from {@code anchor}.
     */
    public static Found column(Blocks world, int x, int y, int z, int anchor) {
        int base = y;
        // Extends down only through full blocks, never past REACH below anchor.
        while (base > anchor - REACH && full(world.layers(x, base - 1, z))) {
            base--;
        }
        int top = y;
        int layers = world.layers(x, top, z);
        // Climbs only while the current block is full; the top block may be partial.
        while (full(layers) && top < anchor + REACH) {
            int above = world.layers(x, top + 1, z);
            if (above <= 0) {
                break;
            }
            top++;
            layers = above;
        }
        // A read that stopped at its limit on a partial block is complete, not cut.
        boolean cut = top == anchor + REACH && full(layers);
        // At the limit nothing above is read, so the column is not capped. Any non-zero value
        // above, negative included, caps it.
        boolean capped = top < anchor + REACH && world.layers(x, top + 1, z) != 0;
        // Example: base 10, top 12 and 3 layers on top give 2 * 8 + 3 = 19 eighths.
        int e = (top - base) * 8 + layers;
        return new Found(new SnowColumn(base, e, capped), top, cut);
    }

    private static boolean full(int layers) {
        return layers == 8;
    }
}
