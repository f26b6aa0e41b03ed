/*
 * Names the four horizontal sides of a block and gives each the unit x and z step that reaches the
 * neighbouring block on that side.
 */
package dev.sytalio.snow;

/** The four horizontal sides of a block, with the step to the neighbour on that side. */
public enum Side {
    NORTH(0, -1),
    SOUTH(0, 1),
    EAST(1, 0),
    WEST(-1, 0);

    private final int dx;
    private final int dz;

    Side(int dx, int dz) {
        this.dx = dx;
        this.dz = dz;
    }

    public int dx() {
        return dx;
    }

    public int dz() {
        return dz;
    }
}
