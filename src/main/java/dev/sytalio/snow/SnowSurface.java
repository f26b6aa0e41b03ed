package dev.sytalio.snow;

/**
 * Works out a cell's surface from the 3×3 snow columns around it.
 *
 * Each corner joins the columns meeting there whose surfaces lie within
 * {@link #JOIN} of each other and takes their average, kept within reach of
 * every joined column. In steep mode a corner may instead join columns up
 * to {@link #STEEP_JOIN} apart, as long as they spread no more than
 * {@link #STEEP_SPREAD}.
 */
public final class SnowSurface {
    /** The largest surface difference at which columns join at a corner. */
    private static final double JOIN = 1.0;
    /** The same, in steep mode. */
    private static final double STEEP_JOIN = 2.0;
    /** The largest spread of the columns of a steep group. */
    private static final double STEEP_SPREAD = STEEP_JOIN;
    /** Float tolerance. */
    private static final double TOLERANCE = 1e-9;

    private SnowSurface() {
    }

    /** The surface outside steep mode. */
    public static SnowShape shape(SnowColumn[][] around) {
        return shape(around, false);
    }

    /** The surface of the centre column, optionally in steep mode. */
    public static SnowShape shape(SnowColumn[][] around, boolean steep) {
        SnowColumn centre = around[1][1];
        // Corner (cx, cz) joins columns [cx..cx+1][cz..cz+1]; offset (0, 0) means it is seen from
        // the centre column.
        double nw = corner(around, 0, 0, 0, 0, steep);
        double ne = corner(around, 1, 0, 0, 0, steep);
        double sw = corner(around, 0, 1, 0, 0, steep);
        double se = corner(around, 1, 1, 0, 0, steep);
        // The centre never rises above the column's ceiling.
        double deck = Math.min(centre.surface(), centre.ceiling());
        // When steep joins moved a corner, the centre follows the corners.
        if (steep && (nw != corner(around, 0, 0, 0, 0, false)
            || ne != corner(around, 1, 0, 0, 0, false)
            || sw != corner(around, 0, 1, 0, 0, false)
            || se != corner(around, 1, 1, 0, 0, false))) {
            // Example: corners 1, 2, 3 and 4 give a centre of 2.5, unless the ceiling is lower.
            deck = Math.min((nw + ne + sw + se) / 4.0, centre.ceiling());
        }
        return new SnowShape(nw, ne, sw, se, deck);
    }

    /**
     * The neighbour's corner heights along one side, or null when there is
     * no neighbour on that side.
     */
    public static double[] neighbourEdge(SnowColumn[][] around, Side side) {
        return neighbourEdge(around, side, false);
    }

    /** As {@link #neighbourEdge(SnowColumn[][], Side)}; in steep country nothing is returned in steep mode. */
    public static double[] neighbourEdge(SnowColumn[][] around, Side side, boolean steep) {
        int dx = side.dx();
        int dz = side.dz();
        // The neighbour column on this side must exist.
        if (around[dx + 1][dz + 1] == null) {
            return null;
        }
        // Picks the two corners along the side. Example: dx 1, dz 0 gives corners [1][0] and
        // [1][1].
        int firstX = dx > 0 ? 1 : 0;
        int firstZ = dz > 0 ? 1 : 0;
        int lastX = dx == 0 ? 1 : firstX;
        int lastZ = dz == 0 ? 1 : firstZ;
        if (steep) {
            // In steep mode any sharp step in the 3×3 drops the neighbour edge altogether.
            if (steepCountry(around)) {
                return null;
            }
            // Otherwise steep mode still uses the normal joins for the neighbour's edge.
            return new double[] {
                corner(around, firstX, firstZ, dx, dz, false),
                corner(around, lastX, lastZ, dx, dz, false)
            };
        }
        return new double[] {
            corner(around, firstX, firstZ, dx, dz),
            corner(around, lastX, lastZ, dx, dz)
        };
    }

    /** A corner height outside steep mode. */
    public static double corner(SnowColumn[][] around, int cx, int cz, int dx, int dz) {
        return corner(around, cx, cz, dx, dz, false);
    }

    /**
     * The height of the corner shared by the columns at
     * [cx..cx+1][cz..cz+1], as seen from the column at offset (dx, dz);
     * NaN when that column is missing.
     */
    public static double corner(SnowColumn[][] around, int cx, int cz, int dx, int dz, boolean steep) {
        // Precondition: the column at (dx, dz) must be one of the four at this corner, or group
        // finds no seed.
        SnowColumn column = around[dx + 1][dz + 1];
        if (column == null) {
            return Double.NaN;
        }
        SnowColumn nw = around[cx][cz];
        SnowColumn ne = around[cx + 1][cz];
        SnowColumn sw = around[cx][cz + 1];
        SnowColumn se = around[cx + 1][cz + 1];
        int steepGroup = steep ? steepJoin(around, cx, cz, dx, dz) : 0;
        if (steepGroup != 0) {
            return height(column, nw, ne, sw, se, steepGroup, STEEP_JOIN, true);
        }
        return height(column, nw, ne, sw, se, group(column, nw, ne, sw, se, JOIN), JOIN, false);
    }

    /**
     * The steep group at a corner, or 0 when it is no wider than the normal
     * group, spreads too far, or a column is missing.
     */
    private static int steepJoin(SnowColumn[][] around, int cx, int cz, int dx, int dz) {
        SnowColumn column = around[dx + 1][dz + 1];
        if (column == null) {
            return 0;
        }
        SnowColumn nw = around[cx][cz];
        SnowColumn ne = around[cx + 1][cz];
        SnowColumn sw = around[cx][cz + 1];
        SnowColumn se = around[cx + 1][cz + 1];
        // A steep join needs all four columns present.
        if (nw != null && ne != null && sw != null && se != null) {
            int steepGroup = group(column, nw, ne, sw, se, STEEP_JOIN);
            // A steep group that joins nothing more than the normal group changes nothing.
            if (steepGroup == group(column, nw, ne, sw, se, JOIN)) {
                return 0;
            }
            double low = Double.POSITIVE_INFINITY;
            double high = Double.NEGATIVE_INFINITY;
            for (int bit = 0; bit < 4; bit++) {
                if ((steepGroup & 1 << bit) != 0) {
                    double top = (bit == 0 ? nw : bit == 1 ? ne : bit == 2 ? sw : se).surface();
                    low = Math.min(low, top);
                    high = Math.max(high, top);
                }
            }
            // Joining goes in chains, so members can still spread wider than STEEP_JOIN. Example:
            // 3, 5 and 5.5 chain together but spread 2.5, so the steep group is refused.
            return high - low <= STEEP_SPREAD + TOLERANCE ? steepGroup : 0;
        }
        return 0;
    }

    /** Whether any two neighbouring columns differ by more than {@link #JOIN}. */
    private static boolean steepCountry(SnowColumn[][] around) {
        for (int cx = 0; cx < 3; cx++) {
            for (int cz = 0; cz < 3; cz++) {
                for (int x = cx - 1; x <= cx + 1; x++) {
                    for (int z = cz - 1; z <= cz + 1; z++) {
                        if (x < 0 || z < 0 || x > 2 || z > 2
                            || around[cx][cz] == null || around[x][z] == null) {
                            continue;
                        }
                        if (Math.abs(around[cx][cz].surface() - around[x][z].surface()) > JOIN + TOLERANCE) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The corner columns joined to {@code column}, as bits nw=1, ne=2, sw=4,
     * se=8, growing the group through columns within {@code join} of a member.
     */
    private static int group(SnowColumn column, SnowColumn nw, SnowColumn ne, SnowColumn sw, SnowColumn se,
                             double join) {
        // Seeded by reference identity, so only the very object at the viewing offset starts the
        // group.
        int joined = (nw == column ? 1 : 0) | (ne == column ? 2 : 0) | (sw == column ? 4 : 0) | (se == column ? 8 : 0);
        // Each pass that changes anything adds at least one of the four, so three passes always
        // complete the group.
        for (int pass = 0; pass < 3 && joined != 0b1111; pass++) {
            int before = joined;
            if ((joined & 1) != 0) {
                joined |= within(nw, nw, ne, sw, se, join);
            }
            if ((joined & 2) != 0) {
                joined |= within(ne, nw, ne, sw, se, join);
            }
            if ((joined & 4) != 0) {
                joined |= within(sw, nw, ne, sw, se, join);
            }
            if ((joined & 8) != 0) {
                joined |= within(se, nw, ne, sw, se, join);
            }
            if (joined == before) {
                break;
            }
        }
        return joined;
    }

    /**
     * The average surface of the joined columns, kept within reach of each
     * of them (and, with {@code floors}, no lower than any one's top block),
     * then kept between the column's bottom and its ceiling.
     */
    private static double height(SnowColumn column, SnowColumn nw, SnowColumn ne, SnowColumn sw, SnowColumn se,
                                 int joined, double join, boolean floors) {
        double sum = 0;
        int count = 0;
        SnowColumn highest = column;
        for (int bit = 0; bit < 4; bit++) {
            if ((joined & 1 << bit) == 0) {
                continue;
            }
            SnowColumn post = bit == 0 ? nw : bit == 1 ? ne : bit == 2 ? sw : se;
            double surface = post.surface();
            sum += surface;
            count++;
            // On equal surfaces the deeper column counts as highest.
            if (surface > highest.surface() || surface == highest.surface()
                && post.eighths() > highest.eighths()) {
                highest = post;
            }
        }
        // No column may be moved further than the highest column is deep.
        double reach = Math.min(join, highest.depth());
        double lo = Double.NEGATIVE_INFINITY;
        double hi = Double.POSITIVE_INFINITY;
        for (int bit = 0; bit < 4; bit++) {
            if ((joined & 1 << bit) == 0) {
                continue;
            }
            SnowColumn post = bit == 0 ? nw : bit == 1 ? ne : bit == 2 ? sw : se;
            double surface = post.surface();
            lo = Math.max(lo, surface - reach);
            hi = Math.min(hi, surface + reach);
            if (floors) {
                // In steep mode the height is also kept no lower than any joined column's top
                // block.
                lo = Math.max(lo, post.topFloor());
            }
        }
        // No height suits every joined column: stay within reach of this one.
        if (lo > hi + TOLERANCE) {
            lo = column.surface() - reach;
            hi = column.surface() + reach;
        }
        double result = Math.max(lo, Math.min(hi, sum / count));
        // Applied last, so the bottom and ceiling win over every join bound.
        return Math.min(Math.max(result, column.bottom()), column.ceiling());
    }

    /** The corner columns within {@code join} of {@code self}, as bits. */
    private static int within(
        SnowColumn self, SnowColumn nw, SnowColumn ne, SnowColumn sw, SnowColumn se, double join
    ) {
        return near(self, nw, join) | near(self, ne, join) << 1 | near(self, sw, join) << 2 | near(self, se, join) << 3;
    }

    private static int near(SnowColumn self, SnowColumn post, double join) {
        // A missing column never joins. The tolerance lets a difference of exactly join count.
        return post == null || Math.abs(self.surface() - post.surface()) > join + TOLERANCE ? 0 : 1;
    }
}
