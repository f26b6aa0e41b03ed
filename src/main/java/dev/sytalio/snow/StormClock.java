package dev.sytalio.snow;

/** Spreads the 256 columns of a chunk evenly over a period of ticks. */
public final class StormClock {
    private StormClock() {
    }

    /**
     * The columns due at this tick. Stepping by 77 from a salted start, every
     * column comes up exactly once per period.
     */
    public static int[] due(long time, long salt, int period) {
        // floorMod keeps negative times in range.
        long lap = Math.floorMod(time, (long) period);
        // Ceiling division splits the 256 steps into consecutive runs. Example: period 20 gives
        // steps 0..12 at lap 0 and 244..255 at lap 19.
        int from = (int) ((256 * lap + period - 1) / period);
        int to = (int) ((256 * (lap + 1) + period - 1) / period);
        int[] out = new int[to - from];
        for (int step = from; step < to; step++) {
            // 77 is odd and so coprime with 256, making the stepping a permutation of 0..255.
            // floorMod keeps a negative salt in range.
            out[step - from] = Math.floorMod(step * 77L + salt, 256);
        }
        return out;
    }
}
