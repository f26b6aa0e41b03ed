package dev.sytalio.cat;

import java.util.List;

/**
 * A groomer's cab: its seats and heights.
 */
public record CatCab(List<Seat> seats, double up, double bodyUp) {

    /**
     * @param ahead blocks from centre, along travel
     * @param right blocks from centre, starboard of travel
     */
    public record Seat(double ahead, double right) {
    }

    /**
     * Negative right values are to port, so seats pair up across the centreline.
     */
    public static final CatCab COMPACT = new CatCab(
            List.of(new Seat(0.3, -0.6), new Seat(0.3, 0.6)), 1.1, 1.9);

    public static final CatCab FULL = new CatCab(List.of(
            new Seat(0.9, -0.9), new Seat(0.9, 0.9),
            new Seat(-0.3, -0.9), new Seat(-0.3, 0.9)), 1.5, 2.3);

    /** Distance kept clear of the hull. */
    private static final double CLEAR = 0.7;

    /**
     * Dismount offsets (ahead, starboard) relative to the cab: beside the first seat on
     * the left, then on the right, then behind the hull.
     */
    public double[][] waysDown(CatSize size) {
        // The seat list must not be empty. With a width of 3, side is 1.5 + 0.7 = 2.2.
        double door = seats.get(0).ahead();
        double side = size.width() / 2.0 + CLEAR;
        return new double[][]{ { door, -side }, { door, side }, { -(size.length() / 2.0 + CLEAR), 0.0 } };
    }
}
