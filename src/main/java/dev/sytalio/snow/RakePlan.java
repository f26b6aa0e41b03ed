/*
 * For each middle spot and each of four lines through it, builds a three-spot term holding the
 * surface's second difference, and lists for each spot the terms it sits in with weight 1 or -2.
 * groom builds the plan, runs a bounded number of moves and copies the flat depths back into a
 * grid. Each move scores every donor and receiver pair with gain, applies the best pair and
 * updates the affected bends in place, so the bends keep matching depth without a rebuild. Area
 * labels come from regions once, before any move.
 */
package dev.sytalio.snow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Smooths the snow over a grid of spots. Each move takes one eighth from a donor to a
// receiver in the same connected area of open spots, choosing the move that lowers
// the summed squared bend of the surface most, and stops once no move gains enough.
// Spots whose ground differs by more than DROP are not linked.
public final class RakePlan {

    private static final int DROP = 16;
    private static final int MIN_GAIN = 9;
    /**
     * Horizontal, vertical and both diagonal lines, so each middle spot gets at most one term per
     * line.
     */
    private static final int[][] LINES = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    private static final class Term {
        /**
         * The three flat spot indices; bend holds surface(a) + surface(b) - 2 * surface(middle)
         * and is kept current as moves run.
         */
        final int[] spots;
        int bend;

        Term(int a, int middle, int b) {
            this.spots = new int[] {a, middle, b};
        }
    }

    /**
     * The term a spot appears in and its coefficient there.
     */
    private record Part(int term, int weight) {
    }

    private final RakeSpot[] spots;
    private final int[] depth; // eighth-blocks over the measured ground
    private final int wide;
    private final int length;
    private final List<Term> terms = new ArrayList<>();
    /**
     * Indexed by flat spot index, with one list for every cell, including null ones.
     */
    private final List<List<Part>> parts = new ArrayList<>();

    /**
     * Expects a non-empty rectangular grid, with row 0 setting length; spots are laid out flat as
     * x * length + z.
     */
    private RakePlan(RakeSpot[][] grid) {
        this.wide = grid.length;
        this.length = grid[0].length;
        this.spots = new RakeSpot[wide * length];
        this.depth = new int[spots.length];
        for (int x = 0; x < wide; x++) {
            for (int z = 0; z < length; z++) {
                RakeSpot spot = grid[x][z];
                spots[x * length + z] = spot;
                depth[x * length + z] = spot == null ? 0 : spot.depth();
                parts.add(new ArrayList<>());
            }
        }
        // Terms are built in a second pass because add reads the spots on both sides of the
        // middle.
        for (int x = 0; x < wide; x++) {
            for (int z = 0; z < length; z++) {
                for (int[] line : LINES) {
                    add(index(x - line[0], z - line[1]), index(x, z), index(x + line[0], z + line[1]));
                }
            }
        }
    }

    // The rested depth grid.
    public static int[][] groom(RakeSpot[][] grid, int moves) {
        RakePlan plan = new RakePlan(grid);
        plan.run(moves);
        int[][] depths = new int[plan.wide][plan.length];
        for (int x = 0; x < plan.wide; x++) {
            System.arraycopy(plan.depth, x * plan.length, depths[x], 0, plan.length);
        }
        return depths;
    }

    private int index(int x, int z) {
        // -1 stands for both outside the grid and a null spot; add and regions skip it.
        return x < 0 || z < 0 || x >= wide || z >= length || spots[x * length + z] == null
                ? -1 : x * length + z;
    }

    private boolean linked(int a, int b) {
        return Math.abs(spots[a].ground() - spots[b].ground()) <= DROP;
    }

    private void add(int a, int middle, int b) {
        // A term needs all three spots, each adjacent pair within DROP and at least one open spot;
        // terms with closed spots still count in gain, so fixed snow shapes the open surface.
        if (a < 0 || middle < 0 || b < 0 || !linked(a, middle) || !linked(middle, b)
                || !(spots[a].open() || spots[middle].open() || spots[b].open())) {
            return;
        }
        Term term = new Term(a, middle, b);
        // Example: surfaces 10, 14, 10 give a bend of -8, which adds 64 to the squared sum.
        term.bend = spots[a].surface() + spots[b].surface() - 2 * spots[middle].surface();
        int number = terms.size();
        terms.add(term);
        parts.get(a).add(new Part(number, 1));
        parts.get(middle).add(new Part(number, -2));
        parts.get(b).add(new Part(number, 1));
    }

    // Labels each open spot with the first spot of its connected area of open,
    // linked spots; other spots stay -1.
    private int[] regions() {
        int[] region = new int[spots.length];
        Arrays.fill(region, -1);
        // Each spot is queued at most once, so spots.length slots are enough; the queue is reused
        // for each area.
        int[] queue = new int[spots.length];
        for (int start = 0; start < spots.length; start++) {
            if (region[start] >= 0 || spots[start] == null || !spots[start].open()) {
                continue;
            }
            region[start] = start;
            queue[0] = start;
            for (int next = 0, end = 1; next < end; next++) {
                int from = queue[next];
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // Turns the flat index back into x and z; dx = dz = 0 yields the spot
                        // itself, which is already labelled.
                        int to = index(from / length + dx, from % length + dz);
                        if (to >= 0 && region[to] < 0 && spots[to].open() && linked(from, to)) {
                            region[to] = start;
                            queue[end++] = to;
                        }
                    }
                }
            }
        }
        return region;
    }

    private void run(int moves) {
        int[] region = regions();
        int[] change = new int[terms.size()];
        for (int move = 0; move < moves; move++) {
            int from = -1;
            int to = -1;
            // Only gains of at least MIN_GAIN are picked, and the from >= 0 check keeps a tie at
            // the floor out; among equal gains the closer pair wins, and equal distances keep the
            // first pair scanned.
            int best = MIN_GAIN - 1;
            int bestApart = Integer.MAX_VALUE;
            for (int donor = 0; donor < spots.length; donor++) {
                // Donors keep at least one eighth and must lie in an open area; closed and null
                // spots have region -1.
                if (region[donor] < 0 || depth[donor] <= 1) {
                    continue;
                }
                for (int receiver = 0; receiver < spots.length; receiver++) {
                    if (receiver == donor || region[receiver] != region[donor]
                            || depth[receiver] >= spots[receiver].most()) {
                        continue;
                    }
                    int gain = gain(donor, receiver, change);
                    int apart = apart(donor, receiver);
                    if (gain > best || (gain == best && apart < bestApart && from >= 0)) {
                        best = gain;
                        bestApart = apart;
                        from = donor;
                        to = receiver;
                    }
                }
            }
            if (from < 0) {
                return;
            }
            // Applies the same per-term shifts that gain measured, keeping each bend equal to the
            // current surfaces.
            depth[from]--;
            depth[to]++;
            for (Part part : parts.get(from)) {
                terms.get(part.term()).bend -= part.weight();
            }
            for (Part part : parts.get(to)) {
                terms.get(part.term()).bend += part.weight();
            }
        }
    }

    // The fall in squared bend that moving one level from donor to receiver buys,
    // measured and then undone so the caller can try the next pair.
    private int gain(int donor, int receiver, int[] change) {
        // change is scratch shared across calls and must be all zero here; donor terms shift by
        // -weight and receiver terms by +weight.
        for (Part part : parts.get(donor)) {
            change[part.term()] -= part.weight();
        }
        for (Part part : parts.get(receiver)) {
            change[part.term()] += part.weight();
        }
        int gain = 0;
        // A term holding both spots is counted once: its combined shift is read on the first visit
        // and zeroed, so the second visit adds 0 and change ends all zero again.
        for (List<Part> touched : List.of(parts.get(donor), parts.get(receiver))) {
            for (Part part : touched) {
                int by = change[part.term()];
                // (bend + by)² - bend² = by * (2 * bend + by); example: bend -8 with the donor in
                // the middle gives by = 2, so gain rises by 28 (64 - 36).
                gain -= by * (2 * terms.get(part.term()).bend + by);
                change[part.term()] = 0;
            }
        }
        return gain;
    }

    private int apart(int a, int b) {
        // Squared grid distance, used only to break ties between equal gains.
        int dx = a / length - b / length;
        int dz = a % length - b % length;
        return dx * dx + dz * dz;
    }
}
