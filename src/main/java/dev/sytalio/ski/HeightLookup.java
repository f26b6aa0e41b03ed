package dev.sytalio.ski;

import java.util.OptionalDouble;

/** World access the slope sampler needs: a ground height near a given height. */
@FunctionalInterface
public interface HeightLookup {
    /**
     * An empty result makes the sampler use the rider's own height for that point.
     */
    OptionalDouble heightAt(double x, double z, double eyeY);
}
