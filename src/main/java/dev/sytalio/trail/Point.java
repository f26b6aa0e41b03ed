/*
 * Holds a whole-block trail position and measures the straight distance between two of them.
 */
package dev.sytalio.trail;

/** A block position on a trail, in whole blocks. Equal when all three coordinates are. */
public record Point(int x, int y, int z) {

    /** The straight distance to another point, height included. */
    public double distance(Point other) {
        // Casting before subtracting keeps the difference of two far-apart int coordinates from
        // overflowing.
        double dx = (double) other.x - x;
        double dy = (double) other.y - y;
        double dz = (double) other.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
