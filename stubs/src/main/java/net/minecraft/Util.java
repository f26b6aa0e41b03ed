// Stand-in for Minecraft's Util: the game's clock.
package net.minecraft;

import java.util.function.LongSupplier;

public class Util {
    /** Where the nanosecond clock is read; tests may replace it to control time. */
    public static LongSupplier timeSource = System::nanoTime;

    /** The nanosecond clock. */
    public static long m_137569_() {
        return timeSource.getAsLong();
    }
}
