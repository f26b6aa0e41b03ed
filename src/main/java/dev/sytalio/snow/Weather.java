package dev.sytalio.snow;

/**
 * What the weather does to a snow cell right now.
 */
public enum Weather {
    /// It is snowing here and there is snow to build on.
    FALL,
    /// It is not raining, so the surface settles.
    SETTLE,
    /// It rains, but no snow builds here.
    NOTHING;

    /**
     * @param raining      whether it currently rains in this world
     * @param snowsHere    whether this cell gets snow rather than rain
     * @param accumulation the cell's snow-layer accumulation
     */
    public static Weather at(boolean raining, boolean snowsHere, int accumulation) {
        // Without rain every cell settles, whatever it holds; snowsHere and accumulation matter
        // only while it rains.
        if (!raining) {
            return SETTLE;
        }
        // Only a cell that already holds snow builds on it.
        return snowsHere && accumulation > 0 ? FALL : NOTHING;
    }
}
