package dev.sytalio.common.cat;

import dev.sytalio.cat.CatSize;
import dev.sytalio.snow.BladeCell;
import dev.sytalio.snow.BladeGrade;
import dev.sytalio.snow.PourPlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * Pouring the bin out behind the cat while it is tipped: a strip when driving
 * forward, a pile otherwise.
 */
public final class CatTipping {
    /** Ticks between pours, and the most poured at a time. */
    private static final int EVERY = 5;
    /**
     * At most this many eighths leave the bin in one pour.
     */
    private static final int POUR = 16;

    /** How far the cat must have moved since the last pour to lay a strip. */
    private static final double MOVED = 0.05;

    /** Shortest strip laid behind a moving cat. */
    private static final double STRIP = 1.0;

    /** Longest strip, however far the cat moved. */
    private static final double LONGEST_STRIP = 3.0;

    /** Length of the pile behind a cat that has not moved. */
    private static final double PILE = 3.0;

    /** How much wider than the cat a pile is. */
    private static final int PILE_WIDER = 2;
    /**
     * In eighths below the grade's level; 16 is two blocks.
     */
    private static final int DROP = 16;

    /** Where the cat last poured, and the ticks since. */
    static final class Mark {
        /**
         * Starting full lets the first tipped tick pour at once.
         */
        private int since = EVERY;
        private double x, z;
    }

    private CatTipping() {}

    /** Pours while the bucket is tipped with snow in it. */
    public static void pour(ServerPlayer driver, SnowcatEntity cat) {
        Mark mark = cat.pourMark;
        // Capped so an idle cat's counter cannot grow without bound.
        mark.since = Math.min(mark.since + 1, EVERY);
        // While not pouring the mark follows the cat, so movement is only counted once pouring
        // begins.
        if (!cat.tipping() || cat.driving() < 0 || cat.bin() <= 0) {
            mark.x = cat.m_20185_();
            mark.z = cat.m_20189_();
            return;
        }
        if (mark.since < EVERY) return;
        double gone = Math.hypot(cat.m_20185_() - mark.x, cat.m_20189_() - mark.z);
        // Only a cat driving forward that has moved lays a strip; otherwise a pile.
        boolean forward = cat.driving() == 1 && gone >= MOVED;
        mark.since = 0;
        mark.x = cat.m_20185_();
        mark.z = cat.m_20189_();
        CatSize size = cat.size();
        double back = size.length() / 2.0;
        // A strip is between 1 and 3 blocks long: gone 0.5 gives 1.0, gone 5 gives 3.0.
        double length = forward ? Math.max(STRIP, Math.min(LONGEST_STRIP, gone)) : PILE;
        double across = forward ? size.width() : size.width() + PILE_WIDER;
        BladeGrade grade = CatSpots.grade(cat);
        // Behind the cat, nearest the middle of the strip first.
        List<CatSpots.Spot> spots = new ArrayList<>(CatSpots.read(
                cat, grade, across, -(back + length), -back));
        // The middle of the region lies at ahead = -(back + length / 2).
        spots.sort(Comparator.comparingDouble(spot -> Math.hypot(
                spot.cell().ahead() + back + length / 2,
                spot.cell().right())));
        // The grade's level at each cell.
        int[] base = spots.stream().mapToInt(spot ->
                grade.eighthsAt(spot.cell().ahead(), spot.cell().right(), 0)).toArray();
        // A fixed scattered order of the columns, for the trail.
        int[] order = IntStream.range(0, spots.size()).boxed()
                .sorted(Comparator.comparingLong(i -> scattered(spots.get(i).stack().bottom())))
                .mapToInt(Integer::intValue).toArray();
        boolean lumps = forward && !cat.groomer();
        int amount = Math.min(POUR, cat.bin());
        // The plan may run several times; each run overwrites the total, so only the final plan's
        // amount is taken from the bin.
        int[] added = new int[1];
        boolean stands = CatSpots.apply(cat, driver, spots, cells -> {
            // Cells lying more than DROP below the grade are closed.
            List<BladeCell> within = new ArrayList<>(cells.size());
            for (int i = 0; i < cells.size(); i++) {
                BladeCell cell = cells.get(i);
                within.add(cell.surface() >= base[i] - DROP ? cell : new BladeCell(
                        cell.ahead(), cell.right(), cell.ground(), cell.depth(), false, cell.most()));
            }
            int[] depth = lumps
                    ? PourPlan.trail(within, base, order, amount)
                    : PourPlan.pile(within, base, amount);
            // What the plan adds in all.
            added[0] = IntStream.range(0, depth.length).map(j -> depth[j] - cells.get(j).depth()).sum();
            return depth;
        });
        // The bin only shrinks when the edit went through.
        if (stands) cat.setBin(cat.bin() - added[0]);
    }

    /** A fixed pseudo-random value per column. */
    private static long scattered(BlockPos column) {
        return Mth.m_14130_(column.m_123341_(), 0, column.m_123343_());
    }
}
