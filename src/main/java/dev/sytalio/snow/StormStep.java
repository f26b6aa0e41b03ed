package dev.sytalio.snow;

/**
 * One weather tick in one chunk: columns due on the fall clock get snow where
 * it is falling, and columns due on the settle clock settle where the weather
 * says so.
 */
public final class StormStep {
    private StormStep() {
    }

    public interface Sky {
        Weather over(int x, int z);

        void fall(int x, int z);

        void settle(int x, int z);
    }

    /** One storm tick's chunk: fall due columns, settle due surfaces. */
    public static void run(int chunkX, int chunkZ, long salt, long time, int snowTicks, int surfaceTicks, Sky sky) {
        // Both clocks share the salt and time, so with equal periods the same columns come up in
        // both.
        for (int spread : StormClock.due(time, salt, snowTicks)) {
            // The low four bits give x and the high four give z, each 0..15 within the chunk.
            int x = chunkX * 16   +(spread & 15);
            int z = chunkZ * 16   +(spread >> 4);
            // The weather is asked again for each due column, so it may differ across the chunk.
            if (sky.over(x, z) == Weather.FALL) {
                sky.fall(x, z);
            }
        }
        // This runs after falling, so a column due on both clocks can get snow and settle in the
        // same tick.
        for (int spread : StormClock.due(time, salt, surfaceTicks)) {
            int x = chunkX * 16   +(spread & 15);
            int z = chunkZ * 16   +(spread >> 4);
            if (sky.over(x, z) == Weather.SETTLE) {
                sky.settle(x, z);
            }
        }
    }
}
