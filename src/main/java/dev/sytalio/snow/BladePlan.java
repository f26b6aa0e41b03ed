/*
 * Simulates one blade pass over a set of columns in eighths and returns the new depths, the bin
 * fill and whether the blade jammed. zone places each column in the cut strip just past the blade
 * front, in the heap rows beyond it, in the spill bands beside the blade, or nowhere. push takes
 * snow from over-target cut columns rearmost first and optionally loads the bin. It then pours the
 * rest through FILLS in order, nearest receivers first, and snow that fits nowhere stays on its
 * donor. Receiver checks read the cells' starting surfaces, while room is measured on the running
 * depths.
 */
package dev.sytalio.snow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntPredicate;

// Where the snow one pass of the blade cuts goes: into low cells of the cut zone,
// onto the heap ahead of it, then spilled to the sides.
public final class BladePlan {

    public enum Zone { CUT, HEAP, SPILL, NONE }

    public static final double SPILL = 2.0;
    private static final double CUT = 1.5;
    private static final double HEAP = 3.0;
    public static final double REACH = CUT + HEAP;
    private static final int TALLEST = 24;
    private static final int HEAP_HIGH = 16;
    private static final int SPILL_HIGH = TALLEST + HEAP_HIGH;
    private static final int HEAP_FALL = 6;
    private static final int HEAP_LOW = 4;
    private static final int WORTH_CUTTING = 2;
    private static final int JAMS = 4;
    private static final int DROP = 16;
    private static final int WALL = 8;
    private static final double THERE = 0.75;
    private static final double SLACK = 1e-9;

    public static final record Result(int[] depth, int bin, boolean jammed) {
    }

    private static final record Fill(Zone zone, int above) {
    }

    /**
     * Tried in this order for each donor: low cut cells up to their target, heap cells up to
     * heapHigh, then spill cells up to HEAP_HIGH, and only if snow remains, spill cells again up
     * to SPILL_HIGH.
     */
    private static final List<Fill> FILLS = List.of(
            new Fill(Zone.CUT, 0),
            new Fill(Zone.HEAP, HEAP_HIGH),
            new Fill(Zone.SPILL, HEAP_HIGH),
            new Fill(Zone.SPILL, SPILL_HIGH));

    private BladePlan() {
    }

    /**
     * Example with width 2 and length 2: a cell at ahead 2, right 0.5 is CUT; at ahead 3 it is
     * HEAP; at right 1.5 it is SPILL; at ahead 5.5 or right 3 it is NONE.
     */
    public static Zone zone(double ahead, double right, double width, double length) {
        double front = length / 2.0;
        double side = Math.abs(right) - width / 2.0;
        if (ahead < front - SLACK || ahead >= front + CUT + HEAP - SLACK || side >= SPILL - SLACK) {
            return Zone.NONE;
        }
        if (side >= -SLACK) {
            return Zone.SPILL;
        }
        return ahead < front + CUT - SLACK ? Zone.CUT : Zone.HEAP;
    }

    public static Result push(List<BladeCell> cells, int[] target, int[] stand, double width, double length,
            int bin, int capacity, boolean loading) {
        int count = cells.size();
        int[] depth = new int[count];
        Zone[] zones = new Zone[count];
        List<Integer> donors = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BladeCell cell = cells.get(i);
            depth[i] = cell.depth();
            zones[i] = zone(cell.ahead(), cell.right(), width, length);
            int over = excess(cell, target[i]);
            // A cut cell gives when it stands at least WORTH_CUTTING over target, or by any amount
            // when the target reaches bare ground, so thin snow over ground is still cleared.
            if (cell.open() && zones[i] == Zone.CUT
                    && (over >= WORTH_CUTTING || (over > 0 && target[i] <= cell.ground()))) {
                donors.add(i);
            }
        }
        // Rearmost donors go first, with ties broken by right, so they claim the nearby low cut
        // cells before donors farther ahead.
        donors.sort(Comparator.<Integer>comparingDouble(i -> cells.get(i).ahead())
                .thenComparingDouble(i -> cells.get(i).right()));
        boolean jammed = false;
        for (int donor : donors) {
            BladeCell from = cells.get(donor);
            int left = excess(from, target[donor]);
            // Measured against the higher of target and stand; more than TALLEST eighths over it
            // marks a jam, and that donor keeps all its snow.
            if (excess(from, Math.max(target[donor], stand[donor])) > TALLEST) {
                jammed = true;
                continue;
            }
            if (loading) {
                // The bin takes first, up to its free capacity; the max keeps a bin already at or
                // over capacity from giving snow back.
                int taken = Math.max(0, Math.min(left, capacity - bin));
                bin += taken;
                depth[donor] -= taken;
                left -= taken;
            }
            for (Fill fill : FILLS) {
                Zone kind = fill.zone();
                IntPredicate takes = i -> zones[i] == kind
                        && mayTake(cells.get(i), target[i], from)
                        && (kind != Zone.CUT
                                || (cells.get(i).ahead() >= from.ahead() - SLACK
                                        && target[i] - cells.get(i).surface() >= WORTH_CUTTING))
                        && (kind != Zone.SPILL || reachable(cells, target, i, width, from));
                for (int to : nearest(cells, takes, from)) {
                    BladeCell cell = cells.get(to);
                    // Height limits count from the higher of target and ground, so a target dug
                    // below ground does not shrink the allowance.
                    int base = Math.max(target[to], cell.ground());
                    int above = kind == Zone.HEAP ? heapHigh(cell, length) : fill.above();
                    // Room can go negative on a cell already over its limit; moved clamps that to
                    // 0.
                    int room = Math.min(base + above - cell.ground(), cell.most()) - depth[to];
                    int moved = Math.max(0, Math.min(left, room));
                    depth[to] += moved;
                    depth[donor] -= moved;
                    left -= moved;
                }
            }
            // Four or more eighths with nowhere to go count as a jam; smaller remainders just stay
            // on the donor.
            jammed |= left >= JAMS;
        }
        return new Result(depth, bin, jammed);
    }

    private static int heapHigh(BladeCell cell, double length) {
        // Whole rows past the cut strip: with length 2 the heap starts at ahead 2.5, and ahead
        // 2.5, 3.5 and 4.5 give 16, 10 and 4.
        int rows = (int) Math.floor(cell.ahead() - length / 2.0 - CUT + SLACK);
        return Math.max(HEAP_LOW, HEAP_HIGH - HEAP_FALL * Math.max(0, rows));
    }

    /**
     * Snow above target, never more than the cell's own depth, and negative when the surface is
     * already below target.
     */
    private static int excess(BladeCell cell, int target) {
        return Math.min(cell.depth(), cell.surface() - target);
    }

    /**
     * A receiver must be open, no more than DROP under its target and no more than WALL higher
     * than the larger of its target and the donor's ground.
     */
    private static boolean mayTake(BladeCell cell, int target, BladeCell from) {
        return cell.open()
                && cell.surface() >= target - DROP
                && cell.ground() <= Math.max(target, from.ground()) + WALL;
    }

    private static boolean reachable(List<BladeCell> cells, int[] target, int spill, double width, BladeCell from) {
        BladeCell cell = cells.get(spill);
        // Spill cells within a block of the blade edge are always reachable; farther ones depend
        // on the first cell within THERE of the point one block inward.
        if (Math.abs(cell.right()) - width / 2.0 < 1.0) {
            return true;
        }
        double inward = cell.right() - Math.signum(cell.right());
        for (int i = 0; i < cells.size(); i++) {
            if (Math.hypot(cells.get(i).ahead() - cell.ahead(), cells.get(i).right() - inward) <= THERE) {
                return mayTake(cells.get(i), target[i], from);
            }
        }
        return false;
    }

    private static List<Integer> nearest(List<BladeCell> cells, IntPredicate takes, BladeCell from) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) {
            if (takes.test(i)) {
                found.add(i);
            }
        }
        // List.sort is stable, so equal distances keep the cells' list order.
        found.sort(Comparator.comparingDouble(i -> Math.hypot(cells.get(i).ahead() - from.ahead(),
                cells.get(i).right() - from.right())));
        return found;
    }
}
