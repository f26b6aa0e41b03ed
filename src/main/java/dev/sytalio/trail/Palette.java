package dev.sytalio.trail;

import dev.sytalio.sign.Rating;

/**
 * What a trail is drawn as: one 0xRRGGBB colour per {@link Rating}.
 */
public final class Palette {

    /**
     * Static helpers only; never instantiated.
     */
    private Palette() {}

    /** The colour this trail is drawn as. Exhaustive on purpose: a new rating must say how it looks. */
    public static int colour(Rating rating) {
        return switch (rating) {
            case GREEN -> 0x2F9E44;
            case BLUE -> 0x1C7ED6;
            case RED -> 0xC92A2A;
            // A near-black, so plain black stays distinct from the pure black of a double black.
            case BLACK -> 0x212529;
            case DOUBLE_BLACK -> 0x000000;
            // Terrain parks of every size share the orange.
            case PARK_SMALL, PARK_MEDIUM, PARK_LARGE -> 0xF08C00;
            // A dark red, set apart from the plain double black.
            case DOUBLE_BLACK_EXTREME -> 0x7A0F0F;
            // A dark blue, between blue and black.
            case BLUE_BLACK -> 0x1B3F8B;
        };
    }
}
