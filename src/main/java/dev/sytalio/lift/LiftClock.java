package dev.sytalio.lift;

/**
 * The lift's travel along its loop and its current speed.
 * <p>
 * Each tick the speed eases towards a target and the travel advances by it;
 * a client copy eases towards the position the server reports. Pure so this
 * can be tested without a client.
 */
public record LiftClock(double travel, double speed) {

    /** At rest, the start of the line. */
    public static final LiftClock REST = new LiftClock(0.0, 0.0);

    /** How much the speed may build per tick. */
    public static final double GAIN = 0.005;
    /** How much the speed may shed per tick, three times the gain. */
    public static final double SHED = 0.015;

    /** How much of the gap to the server's position each tick closes. */
    private static final double EASE = 0.1;
    /** Beyond this many blocks out the client jumps to the server's position instead. */
    private static final double SNAP = 2.0;

    /**
     * The speed the lift should be heading for: the chosen speed while it is on,
     * not stopped and powered, otherwise nothing.
     */
    public static double target(boolean running, boolean jammed, boolean alive, LiftSpeed chosen) {
        // Any one of the three reasons gives a target of 0, which step then sheds at SHED.
        return running && !jammed && alive ? chosen.perTick() : 0.0;
    }

    /**
     * Take one tick towards the target speed, building up slowly and shedding
     * quicker, and advance the travel to match.
     */
    public LiftClock step(double target) {
        // The clamps stop overshoot. From rest, NORMAL's 0.2 takes 40 ticks to reach, and dropping
        // back to 0 takes 14 ticks.
        double eased = speed < target
                ? Math.min(target, speed + GAIN)
                : Math.max(target, speed - SHED);
        // Travel advances by the new speed, not the old one.
        return new LiftClock(travel + eased, eased);
    }

    /** Ease towards the server's reported position, closing a tenth of the gap a tick. */
    public LiftClock toward(double serverTravel, double serverSpeed) {
        double gap = serverTravel - travel;
        // A 1-block gap closes to 0.9 blocks. Beyond 2 blocks it jumps. Speed is always taken
        // straight from the server.
        double travel = Math.abs(gap) > SNAP ? serverTravel : this.travel + gap * EASE;
        return new LiftClock(travel, serverSpeed);
    }
}
