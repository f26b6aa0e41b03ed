package dev.sytalio.lift;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a chosen line of supports breaks the rules, one span at a time, plus
 * the line as a whole.
 * <p>
 * Pure so the rules can be tested without a world.
 */
public final class LineRules {

    /** The shortest span allowed, measured flat. */
    public static final double MIN_SPAN = 12.0;
    /** The longest span allowed, measured flat. */
    public static final double MAX_SPAN = 64.0;
    /** The steepest a span may climb, in blocks of rise per block of run. */
    public static final double MAX_RISE = 1.0;
    /** The sharpest turn allowed at a support, in degrees. */
    public static final double MAX_TURN = 30.0;
    /** The longest the whole line may be, measured flat. */
    public static final double MAX_LENGTH = 1500.0;

    /** Tolerance on the float comparisons. */
    private static final double SLACK = 1e-6;

    public enum Kind {
        TOO_SHORT, TOO_LONG, TOO_STEEP, TOO_SHARP, LINE_TOO_LONG
    }

    /**
     * A rule that is broken.
     *
     * @param span which span it is on, counting from the first support; the
     *             last span for the line as a whole
     */
    public record Problem(Kind kind, int span) {}

    private LineRules() {}

    /** Every problem with the line, in order along it. */
    public static List<Problem> check(List<Point> supports) {
        var problems = new ArrayList<Problem>();
        // Fewer than two supports gives no spans, so the list comes back empty.
        int spans = supports.size() - 1;
        double length = 0;
        for (int span = 0; span < spans; span++) {
            Point from = supports.get(span);
            Point to = supports.get(span + 1);
            double flat = from.flatDistance(to);
            length += flat;

            // SLACK lets spans of exactly 12 or 64 through despite float error. A span is too
            // short or too long, never both.
            if (flat < MIN_SPAN - SLACK) {
                problems.add(new Problem(Kind.TOO_SHORT, span));
            } else if (flat > MAX_SPAN + SLACK) {
                problems.add(new Problem(Kind.TOO_LONG, span));
            }

            // The first and last spans carry a level approach, which leaves less
            // run to climb over.
            double carried = flat
                    - (span == 0 ? LiftPath.APPROACH : 0)
                    - (span == spans - 1 ? LiftPath.APPROACH : 0);
            // The absolute rise is compared, so descents are limited as well. Spans shorter than
            // their approach leave no run, so any rise fails.
            if (Math.abs(to.y() - from.y()) > Math.max(0, carried) * MAX_RISE + SLACK) {
                problems.add(new Problem(Kind.TOO_STEEP, span));
            }

            // Turns are checked only at inner supports and reported on the span leaving that
            // support.
            if (span > 0 && turn(supports.get(span - 1), from, to) > MAX_TURN + SLACK) {
                problems.add(new Problem(Kind.TOO_SHARP, span));
            }
        }
        if (length > MAX_LENGTH + SLACK) {
            // A line that is too long as a whole is reported against its last span.
            problems.add(new Problem(Kind.LINE_TOO_LONG, spans - 1));
        }
        return problems;
    }

    /** How far the line turns at a vertex, in degrees. */
    private static double turn(Point before, Point vertex, Point after) {
        // Headings come from the flat x and z only, so height changes never count as turning.
        double heading1 = Math.atan2(vertex.x() - before.x(), vertex.z() - before.z());
        double heading2 = Math.atan2(after.x() - vertex.x(), after.z() - vertex.z());
        // IEEEremainder wraps the difference into [-180, 180] degrees, so a turn across the ±180
        // heading is not read as nearly 360.
        return Math.abs(Math.toDegrees(
                Math.IEEEremainder(heading2 - heading1, 2 * Math.PI)));
    }
}
