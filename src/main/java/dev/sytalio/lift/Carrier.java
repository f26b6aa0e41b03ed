package dev.sytalio.lift;

/**
 * The kinds of carrier a lift can run, with their measures in blocks.
 * <p>
 * {@code spacing} is how far carriers sit apart along the loop, {@code laneOffset}
 * how far either side of the line each lane runs, {@code hang} how far the
 * carrier hangs below that lane and {@code seatGap} the gap for the seat.
 */
public enum Carrier {
    /** A two seat chairlift. */
    CHAIR_2(2, 12.0, 1.5, 3.0, 0.7);

    private final int seats;
    private final double spacing;
    private final double laneOffset;
    private final double hang;
    private final double seatGap;

    /**
     * Arguments come in the order seats, spacing, lane offset, hang, seat gap. For CHAIR_2, a
     * 100-block loop at spacing 12 holds 8 carriers.
     */
    Carrier(int seats, double spacing, double laneOffset, double hang, double seatGap) {
        this.seats = seats;
        this.spacing = spacing;
        this.laneOffset = laneOffset;
        this.hang = hang;
        this.seatGap = seatGap;
    }

    public int seats() {
        return seats;
    }

    public double spacing() {
        return spacing;
    }

    public double laneOffset() {
        return laneOffset;
    }

    public double hang() {
        return hang;
    }

    public double seatGap() {
        return seatGap;
    }
}
