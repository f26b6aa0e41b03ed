package dev.sytalio.snow;

// One cell of a run as the grooming rake sees it: where the bare ground stands, how
// much snow lies on it in eighth-blocks, whether snow may rest above it here, and the
// most it can pile.
public record RakeSpot(int ground, int depth, boolean open, int most) {

    /**
     * The surface that the rake's bends and linking are measured on.
     */
    int surface() {
        return ground + depth;
    }
}
