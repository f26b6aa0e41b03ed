/*
 * Fits a plane to the snow surface under a blade by least squares and turns it into per-column
 * target heights in eighths. fit reads each cell's surface in blocks against its ahead and right
 * offsets, giving pitch and roll slopes clamped to STEEPEST, a height at the offset origin, and
 * the least snow depth among the cells. eighthsAt evaluates that plane at a column and phases a
 * height offset in with distance. The cell overload then adds a floor of shallowest snow when not
 * cutting down.
 */
package dev.sytalio.snow;

import java.util.List;
import java.util.Optional;

public record BladeGrade(double height, double pitch, double roll, double depth) {

    public static final int READ_DEPTH = 64;
    public static final double STEEPEST = 0.875;
    private static final double RAMP = 0.75;
    private static final double FLAT = 1e-9;

    public BladeGrade(double height, double pitch, double roll) {
        this(height, pitch, roll, 0);
    }

    public static Optional<BladeGrade> fit(List<BladeCell> under) {
        int count = under.size();
        // Fewer than three points cannot fix a plane.
        if (count < 3) {
            return Optional.empty();
        }
        double leastDepth = Double.MAX_VALUE;
        double meanAhead = 0;
        double meanRight = 0;
        double meanHeight = 0;
        for (BladeCell cell : under) {
            leastDepth = Math.min(leastDepth, cell.depth());
            meanAhead += cell.ahead() / count;
            meanRight += cell.right() / count;
            meanHeight += (cell.surface() / 8.0) / count;
        }
        double aheadAhead = 0;
        double aheadRight = 0;
        double rightRight = 0;
        double aheadHeight = 0;
        double rightHeight = 0;
        for (BladeCell cell : under) {
            double ahead = cell.ahead() - meanAhead;
            double right = cell.right() - meanRight;
            double height = (cell.surface() / 8.0) - meanHeight;
            aheadAhead += ahead * ahead;
            aheadRight += ahead * right;
            rightRight += right * right;
            aheadHeight += ahead * height;
            rightHeight += right * height;
        }
        // Determinant of the offsets' covariance; it is near zero when every cell lies on one
        // line, such as a single row of equal right, and the slopes would then be undefined.
        double spread = aheadAhead * rightRight - aheadRight * aheadRight;
        if (spread < FLAT) {
            return Optional.empty();
        }
        // Cramer's rule on the two normal equations; the intercept below makes the plane pass
        // through the mean point.
        double pitch = clamp((aheadHeight * rightRight - rightHeight * aheadRight) / spread, STEEPEST);
        double roll = clamp((rightHeight * aheadAhead - aheadHeight * aheadRight) / spread, STEEPEST);
        double height = meanHeight - pitch * meanAhead - roll * meanRight;
        return Optional.of(new BladeGrade(height, pitch, roll, leastDepth));
    }

    private static double clamp(double value, double most) {
        return Math.max(-most, Math.min(most, value));
    }

    public int eighthsAt(double ahead, double right, int offset) {
        double plane = pitch * ahead;
        double limit = RAMP * Math.abs(ahead);
        // A positive offset is capped at the larger of the plane's own rise and RAMP times the
        // distance from the origin, and a negative one mirrors this; with pitch 0 and offset 16, a
        // column at ahead -2 rises 1.5 blocks and one at ahead 0 not at all.
        double rise = offset >= 0
                ? Math.min(plane + (offset / 8.0), Math.max(plane, limit))
                : Math.max(plane + (offset / 8.0), Math.min(plane, -limit));
        // Columns ahead of the origin get at least the full positive offset, so ahead 2 in the
        // example above rises 2 rather than 1.5.
        if (offset > 0 && ahead > 0) {
            rise = Math.max(rise, offset / 8.0);
        }
        return (int) Math.round((height + roll * right + rise) * 8.0);
    }

    // When not cutting down, the target stays above the shallowest snow the fit found;
    // a depth of READ_DEPTH or more sets no such floor.
    public int eighthsAt(BladeCell cell, int offset) {
        int target = eighthsAt(cell.ahead(), cell.right(), offset);
        boolean noFloor = offset < 0 || depth >= READ_DEPTH;
        if (noFloor) {
            return target;
        }
        // Example: ground 32, fitted depth 3, cell depth 5 and target 33 give max(33, 32 + 3) =
        // 35.
        return Math.max(target, cell.ground() + (int) Math.min(Math.round(depth), cell.depth()));
    }
}
