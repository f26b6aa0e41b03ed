/*
 * Lets game tests fix the power requirement by overriding SnowmakingSettings with a constant, and
 * reset() removes the override.
 */
package dev.sytalio.common.air;

import dev.sytalio.common.snow.SnowmakingSettings;

/** Overrides the power setting for game tests. */
final class AirSettingsForTests
{
    private AirSettingsForTests() {}

    static void power(boolean required)
    {
        SnowmakingSettings.overridePower(() -> required);
    }

    static void reset()
    {
        SnowmakingSettings.overridePower(null);
    }
}
