package dev.sytalio.lift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ropeway as a loop: out along the up run, around the top, back along the
 * down run and around the bottom to the start.
 * <p>
 * The two runs are offset either side of the centre line through the supports,
 * mitred at each corner, and joined by half circle arcs around the top and
 * bottom supports.
 * <p>
 * A pure function of the planned supports.
 */
public final class LiftPath {

    /** Length of the straight stretch added after the bottom support and before the top one. */
    public static final double APPROACH = 5.0;

    /** How far past the start of a run a carrier is loaded, and how far before its end it is unloaded. */
    public static final double LOAD_OFFSET = 3.0;

    /** Segments each arc is flattened into. */
    private static final int ARC_PIECES = 12;

    /** A point on the line and the yaw a carrier should face at it. */
    public record Spot(Point point, float yaw) {}

    private final Point[] points;
    /** The distance along the loop to each point, with the whole loop length last. */
    private final double[] distances;
    /** Travel is measured from the first point, the start of the up run. */
    private final double upEnd;
    private final double downStart;
    private final double downEnd;

    /**
     * @param lane how far either side of the centre line each run is drawn
     */
    public static LiftPath of(List<Point> supports, double lane) {
        // At least two supports are needed, or get(0) or get(1) throws. With two, the middle
        // subList is empty.
        int last = supports.size() - 1;

        // The centre line from the bottom to the top support, approaches included.
        var centre = new ArrayList<Point>();
        Point boarding = supports.get(0);
        Point unloading = supports.get(last);
        Point toUnloading = heading(boarding, supports.get(1));
        Point toBoarding = heading(supports.get(last - 1), unloading);
        centre.add(boarding);
        // Headings have no y, so both approach points stay level with their support. LineRules
        // leaves these stretches out of the climb.
        centre.add(boarding.plus(toUnloading.times(APPROACH)));
        centre.addAll(supports.subList(1, last));
        centre.add(unloading.minus(toBoarding.times(APPROACH)));
        centre.add(unloading);

        // The two runs, offset either side of each centre vertex.
        int vertices = centre.size();
        var out = new ArrayList<Point>();
        var in = new ArrayList<Point>();
        for (int i = 0; i < vertices; i++) {
            // The end vertices use the end heading on both sides, so their offset is a plain
            // perpendicular of lane.
            Point upstream = i == 0 ? toUnloading : heading(centre.get(i - 1), centre.get(i));
            Point downstream = i == vertices - 1 ? toBoarding : heading(centre.get(i), centre.get(i + 1));
            Point offset = mitre(upstream, downstream, lane);
            out.add(centre.get(i).plus(offset));
            in.add(centre.get(i).minus(offset));
        }

        var points = new ArrayList<Point>(out);
        int upEnd = points.size() - 1;
        // The top arc runs from the out side, round beyond the top support, to the in side. Its
        // end points already sit at the ends of both runs.
        addArc(points, unloading, right(toBoarding), toBoarding, lane);
        int downStart = points.size();
        for (int i = vertices - 1; i >= 0; i--) {
            points.add(in.get(i));
        }
        int downEnd = points.size() - 1;
        // The bottom arc runs from the in side back to the out side. The wrap in the constructor
        // then closes the loop to the first point.
        addArc(points, boarding, right(toUnloading).times(-1), toUnloading.times(-1), lane);

        return new LiftPath(points, upEnd, downStart, downEnd);
    }

    /**
     * Add the inner points of a half circle of the given radius around a wheel,
     * from the {@code out} side round through {@code backOfWheel} to the
     * opposite side.
     */
    private static void addArc(List<Point> points, Point wheel, Point out, Point backOfWheel, double radius) {
        // Only angles strictly between 0 and 180 degrees are added, 11 points. The two ends are
        // already in the runs, and repeating them would add zero-length segments.
        for (int i = 1; i < ARC_PIECES; i++) {
            double angle = Math.PI * i / ARC_PIECES;
            points.add(wheel
                    .plus(out.times(radius * Math.cos(angle)))
                    .plus(backOfWheel.times(radius * Math.sin(angle))));
        }
    }

    private static Point heading(Point from, Point to) {
        double length = from.flatDistance(to);
        // Supports stacked on the same column fall back to a +z heading rather than dividing by
        // zero.
        return length > 0
                ? new Point((to.x() - from.x()) / length, 0, (to.z() - from.z()) / length)
                : new Point(0, 0, 1);
    }

    /** The horizontal heading turned a quarter turn to the side. */
    private static Point right(Point toward) {
        // Applying this twice reverses the heading.
        return new Point(-toward.z(), 0, toward.x());
    }

    /**
     * The offset at a corner between two segments, along the bisector of the
     * turn, so both segments sit {@code lane} off the centre line.
     */
    private static Point mitre(Point upstream, Point downstream, double lane) {
        // The sum of the two perpendiculars points along the bisector of the turn. It is zero only
        // when the line reverses.
        Point bisector = right(upstream).plus(right(downstream));
        double length = bisector.length();
        if (length < 1e-9) {
            // The line doubles straight back on itself.
            return right(downstream).times(lane);
        }
        bisector = bisector.times(1 / length);
        Point side = right(downstream);
        double reach = bisector.x() * side.x() + bisector.z() * side.z();
        // Reach is the cosine of half the turn. At a 60 degree turn with lane 1.5 the offset is
        // 1.5 / 0.866, about 1.73. The 0.5 floor caps the offset at twice lane for turns beyond
        // 120 degrees.
        return bisector.times(lane / Math.max(0.5, reach));
    }

    private LiftPath(List<Point> points, int upEnd, int downStart, int downEnd) {
        this.points = points.toArray(new Point[0]);
        this.distances = new double[this.points.length + 1];
        for (int i = 0; i < this.points.length; i++) {
            // The last entry includes the closing segment from the last point back to the first,
            // so it is the whole loop length. The length is measured in 3D, so climbing adds
            // distance.
            distances[i + 1] = distances[i] + this.points[(i + 1) % this.points.length]
                    .minus(this.points[i]).length();
        }
        // The run boundaries are turned from point indices into distances along the loop.
        this.upEnd = distances[upEnd];
        this.downStart = distances[downStart];
        this.downEnd = distances[downEnd];
    }

    /** The vertices of the loop. */
    public List<Point> vertices() {
        return List.of(points);
    }

    public double length() {
        return distances[points.length];
    }

    /** Where the loop is {@code distance} along from its start, and which way a carrier there faces. */
    public Spot at(double distance) {
        // Facing is taken from points a block either side, so it is defined even exactly at a
        // vertex and turns over two blocks around a corner.
        Point earlier = pointAt(distance - 1);
        Point later = pointAt(distance + 1);
        float yaw = (float) Math.toDegrees(Math.atan2(earlier.x() - later.x(), later.z() - earlier.z()));
        return new Spot(pointAt(distance), yaw);
    }

    private Point pointAt(double distance) {
        // Negative distances and distances past one lap wrap into [0, length).
        double along = ((distance % length()) + length()) % length();
        int index = Arrays.binarySearch(distances, along);
        // When there is no exact hit, binarySearch returns -(insertion point) - 1, so -index - 2
        // is the segment starting before along. The clamp keeps rounding at the loop's end on the
        // last segment.
        int segment = index >= 0 ? index : -index - 2;
        segment = Math.max(0, Math.min(points.length - 1, segment));

        double span = distances[segment + 1] - distances[segment];
        // A zero-length segment gives fraction 0, not a division by zero.
        double fraction = span > 0 ? (along - distances[segment]) / span : 0;
        Point from = points[segment];
        Point to = points[(segment + 1) % points.length];
        return from.plus(to.minus(from).times(fraction));
    }

    /** Distance along the loop at which a carrier on this run is loaded. */
    public double loadDistance(Way way) {
        // The up run starts at distance 0, the first out point.
        return way == Way.UP ? LOAD_OFFSET : downStart + LOAD_OFFSET;
    }

    /** Distance along the loop at which a carrier on this run is unloaded. */
    public double unloadDistance(Way way) {
        return (way == Way.UP ? upEnd : downEnd) - LOAD_OFFSET;
    }

    /** How far a carrier travels between being loaded and being unloaded on this run. */
    public double tripLength(Way way) {
        // This is positive only while the run is longer than twice LOAD_OFFSET, 6 blocks.
        return unloadDistance(way) - loadDistance(way);
    }
}
