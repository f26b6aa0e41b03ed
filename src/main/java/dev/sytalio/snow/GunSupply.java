/*
 * The rate is the scarcest of water, power and air, capped at 1, and zero below LEAST.
 */
package dev.sytalio.snow;

public final class GunSupply {

    public static final double LEAST = 0.2;

    private GunSupply() {
    }

    public static double rate(double water, double power, double air) {
        double least = Math.min(1, Math.min(water, Math.min(power, air)));
        return least < LEAST - 1e-9 ? 0 : Math.max(0, least);
    }
}
