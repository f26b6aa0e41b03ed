package dev.sytalio.lift;

public enum LiftSpeed {
    /**
     * NORMAL covers a 100-block loop in 500 ticks.
     */
    SLOW(0.1), NORMAL(0.2), FAST(0.3);

    private final double perTick;

    LiftSpeed(double perTick) {
        this.perTick = perTick;
    }

    /** Blocks of travel per tick: how quickly carriers move along the line. */
    public double perTick() {
        return perTick;
    }
}
