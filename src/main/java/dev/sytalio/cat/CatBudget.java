package dev.sytalio.cat;

/**
 * Per-axis movement budget: each axis has a saved amount that refills over time and
 * each command spends; a command the budget cannot cover is refused outright.
 */
public final class CatBudget {

    /** Multiplier on the size's per-tick speed and turn rates. */
    private static final double SPARE = 1.5;
    /** Climb earned per tick. */
    private static final double UP = 0.6;
    /** Drop earned per tick. */
    private static final double DOWN = 1.35;
    /** Saved for at most this many ticks of capability. */
    private static final int SAVED_TICKS = 100;
    /** Nanoseconds per tick. */
    private static final long TICK = 50_000_000L;
    /** Tolerance for float rounding. */
    private static final double SLACK = 1.0e-6;

    private final CatSize size;
    private double flat;
    private double up;
    private double down;
    private double turn;
    private long earnedTo;
    private boolean earning;

    public CatBudget(CatSize size) {
        this.size = size;
        // A new budget starts full, holding SAVED_TICKS worth on every axis.
        add(SAVED_TICKS);
    }

    /** Earns for the time elapsed since the last call; the first call only starts the clock. */
    public void earn(long now) {
        if (earning) {
            // Elapsed time that runs backwards earns nothing. For example, 100_000_000 ns is 2
            // ticks, which earns 1.2 climb.
            add(Math.max(0, now - earnedTo) / (double) TICK);
        }
        earning = true;
        earnedTo = now;
    }

    private void add(double ticks) {
        flat = save(flat, size.speed() * SPARE, ticks);
        up = save(up, UP, ticks);
        down = save(down, DOWN, ticks);
        turn = save(turn, size.turn() * SPARE, ticks);
    }

    private static double save(double saved, double each, double ticks) {
        // Savings are capped, so a long idle stores no more than this. Climb, for example, tops
        // out at 0.6 * 100 = 60.
        return Math.min(saved + each * ticks, each * SAVED_TICKS);
    }

    /**
     * Spend for a command, or refuse it with no charge. @param rise blocks up per tick.
     */
    public boolean spend(double flat, double rise, double turn) {
        double climb = Math.max(0, rise);
        double drop = Math.max(0, -rise);
        double swing = Math.abs(turn);
        // A command is all or nothing: if any one axis is short, nothing is charged on any axis.
        if (flat > this.flat + SLACK || climb > up + SLACK || drop > down + SLACK
                || swing > this.turn + SLACK) {
            return false;
        }
        // SLACK lets a balance go at most 1e-6 below zero.
        this.flat -= flat;
        up -= climb;
        down -= drop;
        this.turn -= swing;
        return true;
    }
}
