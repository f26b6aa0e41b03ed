package dev.sytalio.snow;

/**
 * When and where a change of snow must be redrawn.
 */
public final class SnowRedraw {
    /** How many blocks up and down a redraw reaches. */
    private static final int REACH = 4;

    private SnowRedraw() {
    }

    /** A redraw is needed when the block was or is snow, or snow lies below it. */
    public static boolean needed(boolean wasSnow, boolean isSnow, boolean snowBelow) {
        // Any one of the three is enough to need a redraw.
        return wasSnow || isSnow || snowBelow;
    }

    /**
     * The box to redraw, as {minX, minY, minZ, maxX, maxY, maxZ}: one block
     * around sideways and {@link #REACH} blocks up and down.
     */
    public static int[] range(int x, int y, int z) {
        // Bounds are inclusive: a 3×3 area, 2 * REACH + 1 blocks tall.
        return new int[] {x - 1, y - REACH, z - 1, x + 1, y + REACH, z + 1};
    }
}
