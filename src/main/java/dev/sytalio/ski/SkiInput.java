package dev.sytalio.ski;

/**
 * One tick of rider intent. {@code edge} is -1..+1; negative steers to the
 * left of the look direction.
 */
public record SkiInput(float lookYaw, float edge, boolean brake, boolean push) {
}
