package dev.sytalio.snow;

/**
 * Paces a consumer's draw from what it can see: the inflow it has received, its own store, and
 * what it needs next.
 *
 * <p>Below the reserve the rate is paced by the average inflow, but never below a floor. Without
 * the floor, a store that has seen no inflow would pace the rate to nothing, so nothing would flow
 * and the store would never fill.</p>
 */
public final class SupplyFlow {

    /// Smoothing factor for the running inflow average.
    private static final double ALPHA = 0.005;
    /// Smoothing factor for the share of passes on which anything arrived.
    private static final double BUSY_ALPHA = 0.02;
    /// Share of capacity at or above which the full rate is allowed.
    private static final double RESERVE = 0.4;
    /// Lowest value of the buffer term that eases the discount for passes without inflow.
    private static final double THIN = 0.4;
    /// Ticks of need the store has to hold before passes without inflow no longer lower the rate.
    private static final double BUFFER_TICKS = 60.0;

    private double average;
    /**
     * Starts at 1, and restore leaves it as it is, so a fresh pacer given a saved average applies
     * no discount until passes without inflow pull it down.
     */
    private double busy = 1;
    private boolean seen;

    /**
     * Folds one pass's inflow into the running average and into the share of passes that saw any.
     * The first recorded pass seeds both directly.
     */
    public void record(double inflow) {
        // Negative inflow counts as none, in both the average and the busy share.
        inflow = Math.max(0, inflow);
        double arrived = inflow > 0 ? 1.0 : 0;
        if (!seen) {
            average = inflow;
            busy = arrived;
            seen = true;
        } else {
            // A slow blend: from an average of 10, one empty pass gives 9.95.
            average += (inflow - average) * ALPHA;
            busy += (arrived - busy) * BUSY_ALPHA;
        }
    }

    /**
     * This pass's rate, in [0,1].
     *
     * @param stored the amount held
     * @param capacity the most that can be held
     * @param need what would drain in one pass at full rate
     */
    public double rate(double stored, double capacity, double need) {
        // Checked before the empty store, so zero need reports full rate even with nothing stored.
        // It also keeps need off the divisions below.
        if (need <= 0) {
            // Nothing is needed, so stand ready at full rate.
            return 1;
        }
        if (stored <= 0) {
            return 0;
        }

        // Never hand over more than is stored.
        double there = Math.min(1, stored / need);

        // How well the store could cover the coming passes on its own.
        double thin = THIN + (1 - THIN) * Math.min(1, stored / (need * BUFFER_TICKS));

        // Paced by the average inflow, discounted when inflow arrives only on some passes.
        double paced = seen ? Math.min(1, average / need) * (1 - (1 - busy) * (1 - thin)) : 1;

        // A well-stocked store may run at full rate; below the reserve the pace applies, with a
        // floor so a starved supply still moves something.
        double allowed = stored >= capacity * RESERVE ? 1 : Math.max(paced, 0.2);

        // Example: need 10, stored 300, capacity 1000, average 5, busy 0.5 gives thin 0.7 and
        // paced 0.5 × 0.85 = 0.425. That is below the 400 reserve, so the rate is 0.425. The cap
        // by what is stored applies even under the 0.2 floor.
        return Math.min(allowed, there);
    }

    public double average() {
        return average;
    }

    public boolean seen() {
        return seen;
    }

    /**
     * Restores a saved average, so pacing resumes without having to learn it again.
     */
    public void restore(double average, boolean seen) {
        this.average = average;
        this.seen = seen;
    }
}
