package dev.sytalio.ski;

/**
 * Reads the slope underfoot from a two-block x/z stencil around the rider.
 * A sudden edge — a gap, a wall — never reads as slope: the stencil falls
 * back to the rider's own height and the result is clamped, so missing
 * ground can only flatten the run, never pitch it.
 */
public final class SlopeSampler {

    private static final double RADIUS = 2.0;
    private static final double MAX_RISE = RADIUS * 1.25;

    private SlopeSampler() {}

    public static Slope sample(HeightLookup heights, double x, double y, double z) {
        // Central differences over 4 blocks of run on each axis.
        double sx = (height(heights, x + RADIUS, y, z) - height(heights, x - RADIUS, y, z)) / (2 * RADIUS);
        double sz = (height(heights, x, y, z + RADIUS) - height(heights, x, y, z - RADIUS)) / (2 * RADIUS);
        double length = Math.hypot(sx, sz);
        // The gradient is clamped to length 1, so no slope reads steeper than one rise per run.
        if (length > 1) {
            sx /= length;
            sz /= length;
        }
        return new Slope(sx, sz);
    }

    private static double height(HeightLookup heights, double x, double y, double z) {
        double found = heights.heightAt(x, z, y).orElse(y);
        // A reading more than 2.5 blocks from the rider's height counts as the rider's height. So
        // does missing ground.
        return Math.abs(found - y) > MAX_RISE ? y : found;
    }
}
