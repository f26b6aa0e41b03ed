package dev.sytalio.snow;

/**
 * A column of snow layers as read from the world.
 *
 * @param bottom  the y of the column's lowest block
 * @param eighths the column's depth in eighths of a block
 * @param capped  whether something sits directly on top of the column
 */
public record SnowColumn(int bottom, int eighths, boolean capped) {
    /** The depth in blocks. */
    public double depth() {
        return eighths / 8.0;
    }

    /** The height of the snow's top. */
    public double surface() {
        return bottom + depth();
    }

    /** The y of the block holding the top layer. */
    public double topFloor() {
        // Integer division gives the block index: 8 eighths stays on the bottom block, 9 eighths
        // reaches bottom + 1. The max keeps an empty column on its bottom block.
        return bottom + Math.max(0, eighths - 1) / 8;
    }

    /** The top of the column's top block when capped, otherwise no limit. */
    public double ceiling() {
        // A capped column's snow can rise no higher than the top of its top block.
        int topBlock = bottom + (eighths - 1) / 8;
        return this.capped ? topBlock + 1 : Double.POSITIVE_INFINITY;
    }
}
