package dev.sytalio.lift;

/**
 * How a carrier swings once the lift has come to rest.
 * <p>
 * Pure so it can be tested without a client.
 */
public final class Swing {

    private Swing() {}

    /** The largest swing, in degrees. */
    private static final double SIZE = 3.0;
    /** Ticks per swing. */
    private static final double PERIOD = 60.0;
    /** How fast the swings die away, in ticks. */
    private static final double FADE = 90.0;

    /**
     * How many degrees off plumb a carrier hangs, given how many ticks the lift
     * has sat without moving: a swing that dies away over time.
     */
    public static double degrees(double ticksAtRest) {
        // At 15 ticks the sine is 1, giving 3 × e^(-1/6), about 2.5 degrees. The swing starts at
        // 0.
        double shaking = SIZE * Math.sin(ticksAtRest * 2 * Math.PI / PERIOD);
        // After 90 ticks the swing is down to about 37% of its size.
        return shaking * Math.exp(-ticksAtRest / FADE);
    }

    /** The swing damped by a tenth. */
    public static double settle(double degrees) {
        // Each call keeps 90%, so ten calls in a row leave about 35%.
        return degrees * 0.9;
    }
}
