/*
 * Returns new per-column depths in eighths, starting from the cells' own depths and leaving the
 * cells as they are. room limits every column: closed ones take nothing, and open ones stop at
 * most and at TALLEST eighths above the caller's base. pile places one eighth per step on the
 * column lowest relative to its base, with ties going to the lowest index. trail gives each visit
 * up to LUMP, so an index repeated in order gets more.
 */
package dev.sytalio.snow;

import java.util.List;

// Where poured snow lands over a set of columns: pile fills the lowest column first,
// trail lays lumps along a given order.
public final class PourPlan {

    public static final int TALLEST = 24;
    private static final int LUMP = 8;

    private PourPlan() {
    }

    public static int[] pile(List<BladeCell> cells, int[] base, int amount) {
        int[] depth = cells.stream().mapToInt(BladeCell::depth).toArray();
        // When every column is full, the remaining amount is dropped; the returned depths do not
        // carry it.
        for (int left = amount; left > 0; left--) {
            int lowest = -1;
            int height = 0;
            for (int i = 0; i < depth.length; i++) {
                int above = cells.get(i).ground() + depth[i] - base[i];
                if (room(cells.get(i), base[i], depth[i]) > 0 && (lowest < 0 || above < height)) {
                    lowest = i;
                    height = above;
                }
            }
            if (lowest < 0) {
                break;
            }
            depth[lowest]++;
        }
        return depth;
    }

    public static int[] trail(List<BladeCell> cells, int[] base, int[] order, int amount) {
        int[] depth = cells.stream().mapToInt(BladeCell::depth).toArray();
        int left = amount;
        for (int i : order) {
            int added = Math.max(0, Math.min(left, Math.min(LUMP, room(cells.get(i), base[i], depth[i]))));
            depth[i] += added;
            left -= added;
        }
        return depth;
    }

    private static int room(BladeCell cell, int base, int depth) {
        return cell.open() ? Math.min(cell.most() - depth, base + TALLEST - cell.ground() - depth) : 0;
    }
}
