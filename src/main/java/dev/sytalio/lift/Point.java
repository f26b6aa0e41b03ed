/*
 * Holds an immutable value with three coordinates, in blocks, and does vector arithmetic on it.
 * Every operation returns a new Point, and flatDistance measures across x and z only.
 */
package dev.sytalio.lift;

/** A point, or a vector, in the world, in blocks. Immutable. */
public record Point(double x, double y, double z) {

    public Point plus(Point other) {
        return new Point(x + other.x, y + other.y, z + other.z);
    }

    public Point minus(Point other) {
        return new Point(x - other.x, y - other.y, z - other.z);
    }

    public Point times(double factor) {
        return new Point(x * factor, y * factor, z * factor);
    }

    /** The length of the vector, measured in 3D. */
    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** The distance to another point measured flat: height is ignored. */
    public double flatDistance(Point other) {
        // For example, from (0, 5, 0) to (3, 70, 4) gives dx 3, dz 4 and a distance of 5, whatever
        // the heights.
        double dx = other.x - x;
        double dz = other.z - z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
