package dev.sytalio.lift;

import java.util.OptionalInt;

/**
 * How a run of carriers rides the loop.
 * <p>
 * Carriers sit evenly spaced around the loop and all move together with the
 * lift's travel. Their count follows from the loop length and spacing.
 * Pure so this can be tested without a client.
 */
public final class Carriers {

    private Carriers() {}

    /**
     * How many carriers fit a loop of this length at this spacing; always at
     * least one.
     */
    public static int count(double loopLength, double spacing) {
        // A 100-block loop at spacing 12 gives floor(8.33) = 8 carriers, which then sit 12.5
        // apart. A loop shorter than one spacing still gets one.
        return Math.max(1, (int) Math.floor(loopLength / spacing));
    }

    /**
     * How far along the loop carrier {@code index} of {@code count} currently sits
     * when the lift has travelled {@code travel} blocks, wrapped into the loop.
     */
    public static double distance(int index, double travel, int count, double loopLength) {
        double lead = travel + index * loopLength / count;
        double along = lead % loopLength;
        // Java's % keeps the dividend's sign, so negative travel is brought back into [0,
        // loopLength).
        return along < 0 ? along + loopLength : along;
    }

    /**
     * The index of the carrier that passed the given point while travel went
     * from {@code before} to {@code after}, or empty if none did.
     */
    public static OptionalInt arriving(double before, double after, double point, int count, double loopLength) {
        double spacing = loopLength / count;
        long last = (long) Math.floor((after - point) / spacing);
        long first = (long) Math.floor((before - point) / spacing);
        // A carrier passes the point each time travel minus point crosses a multiple of the
        // spacing. Going backwards gives empty, and a step of over one spacing reports only the
        // last carrier.
        if (last <= first) return OptionalInt.empty();
        // Carrier i sits at travel + i * spacing, so it meets the point when i ≡ -last mod count.
        // floorMod keeps the index non-negative.
        return OptionalInt.of((int) Math.floorMod(-last, (long) count));
    }
}
