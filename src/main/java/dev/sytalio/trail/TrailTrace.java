package dev.sytalio.trail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A trail as it is traced, point by point.
 *
 * <p>Immutable: each added or removed point gives a new trace.</p>
 */
public final class TrailTrace {

    /** The farthest a new point may lie from the last one, in blocks. */
    public static final double MAX_GAP = 24.0;
    public static final int MAX_POINTS = 64;

    /** The fewest points a trace needs to be ready. */
    public static final int MIN_POINTS = 2;

    public enum Status {
        ADDED,
        /// The trace already holds {@link #MAX_POINTS} points.
        FULL,
        TOO_FAR,
        /// The point is the same as the last one.
        SAME
    }

    /**
     * One shared instance, since nothing can change it.
     */
    private static final TrailTrace EMPTY = new TrailTrace(List.of());

    private final List<Point> points;

    private TrailTrace(List<Point> points) {
        // Copied before wrapping, so later changes to the caller's list never reach the trace.
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
    }

    public static TrailTrace empty() {
        return EMPTY;
    }

    /**
     * A trace holding a copy of the given points, taken as they are without checking them.
     */
    public static TrailTrace of(List<Point> points) {
        return new TrailTrace(points);
    }

    public List<Point> points() {
        return points;
    }

    /** Whether {@code next} could be added, and if not, why not. */
    public Status check(Point next) {
        // The first point is always accepted, with no distance or count check.
        if (points.isEmpty()) return Status.ADDED;

        Point last = points.get(points.size() - 1);
        // SAME is tested before FULL, so a full trace still reports SAME for a repeat of its last
        // point.
        if (next.equals(last)) return Status.SAME;
        if (points.size() >= MAX_POINTS) return Status.FULL;
        // A gap of exactly MAX_GAP is allowed.
        return last.distance(next) > MAX_GAP ? Status.TOO_FAR : Status.ADDED;
    }

    /**
     * The trace with the point added.
     *
     * @throws IllegalArgumentException if {@link #check} does not allow the point
     */
    public TrailTrace with(Point next) {
        Status status = check(next);
        if (status != Status.ADDED) throw new IllegalArgumentException("Cannot add " + next + ": " + status);

        List<Point> more = new ArrayList<>(points);
        more.add(next);
        return new TrailTrace(more);
    }

    /** The trace with its last point taken back off, or itself when it has none left to give. */
    public TrailTrace withoutLast() {
        // The constructor copies the subList, so the shorter trace shares no storage with this
        // one.
        return points.isEmpty() ? this : new TrailTrace(points.subList(0, points.size() - 1));
    }

    /** Whether the trace has enough points to be confirmed. */
    public boolean ready() {
        return points.size() >= MIN_POINTS;
    }

    /** The summed distance between consecutive points. */
    public double length() {
        double total = 0.0;
        for (int i = 1; i < points.size(); i++) {
            total += points.get(i - 1).distance(points.get(i));
        }
        return total;
    }

    /** Height lost from the first point to the last, in blocks, never negative. */
    public int drop() {
        // Only the ends count: heights 80, 95 and 60 give a drop of 20, and a trace ending higher
        // gives 0.
        return points.isEmpty() ? 0 : Math.max(0, points.get(0).y() - points.get(points.size() - 1).y());
    }
}
