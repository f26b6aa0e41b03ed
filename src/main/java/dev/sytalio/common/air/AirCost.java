package dev.sytalio.common.air;

/** What it costs to make air with power. */
public final class AirCost
{
    /**
     * 5 FE buys two units; odd counts round up.
     */
    private static final int FE_PER_TWO_UNITS = 5;

    private AirCost() {}

    /** Energy needed for this many units of air — one unit still costs a bit. */
    public static int energyFor(int units)
    {
        // Rounds half a unit's cost up: 1 → 3, 2 → 5, 3 → 8.
        return (units * FE_PER_TWO_UNITS + 1) / 2;
    }

    /** How many units of air this much stored energy pays for. */
    public static int affordable(int energy, int wanted)
    {
        // Counts down to the largest affordable count, e.g. energy 4 and wanted 2 gives 1. It
        // returns 0 if none is affordable. A wanted of zero or less comes back unchanged.
        int units = wanted;
        while (units > 0 && energyFor(units) > energy) units--;
        return units;
    }
}
