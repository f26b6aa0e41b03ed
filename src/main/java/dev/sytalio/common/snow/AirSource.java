package dev.sytalio.common.snow;

/**
 * Air is queried and drawn in the same integer amounts.
 */
public interface AirSource {
    /** How much of the requested air is on hand. */
    double available(int amount);

    /** Draws the given amount of air. */
    void use(int amount);
}
