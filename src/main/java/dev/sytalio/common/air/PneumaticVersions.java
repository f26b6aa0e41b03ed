/*
 * Decides from a version string whether PneumaticCraft's air support may be used, accepting 6.0.23
 * and any later 6.x.
 */
package dev.sytalio.common.air;

/** Which PneumaticCraft builds the air support was written for: 6.0.23 and later 6.x. */
final class PneumaticVersions
{
    private PneumaticVersions() {}

    /**
     * Whether a version string such as "6.0.23" or "6.1.0+mc1.20.1" is 6.0.23 or a later 6.x; any
     * build metadata after a '+' or '-' is ignored, and a version that does not parse is not supported.
     */
    static boolean supported(String version)
    {
        // The build suffix is cut off first: "6.1.0+mc1.20.1" keeps "6.1.0" and splits into 6, 1
        // and 0.
        String[] parts = version.split("[+-]", 2)[0].split("\\.");
        try
        {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            // Missing parts count as 0, so "6" and "6.0" fail, "6.1" passes on its minor, and
            // 7.0.0 fails on its major.
            return major == 6 && (minor > 0 || patch >= 23);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
