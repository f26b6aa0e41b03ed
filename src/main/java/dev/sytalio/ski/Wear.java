package dev.sytalio.ski;

/** Gear wear per tick of riding, by the ground underneath. */
public final class Wear {

    public enum Ground { SLICK, ROUGH, ROCKY }

    /** Below this speed the gear takes no wear. */
    private static final double SLIDING_SPEED = 0.25;

    private Wear() {}

    public static int perTick(Ground ground, double speed) {
        // Below 0.25 nothing wears, whatever the ground.
        if (speed < SLIDING_SPEED) return 0;
        return switch (ground) {
            case SLICK -> 0;
            case ROUGH -> 1;
            // Rocky ground wears four times as fast as rough.
            case ROCKY -> 4;
        };
    }

}
