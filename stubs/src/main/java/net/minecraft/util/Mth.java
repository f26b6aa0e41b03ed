// Stand-in for Minecraft's Mth: small maths helpers.
package net.minecraft.util;

public class Mth {
    /**
     * Exact sine here, and exact cosine below; Minecraft reads both from a lookup table, so
     * results differ slightly from the game's.
     */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** The remainder of a over b, always between 0 and b. */
    public static double m_14109_(double a, double b) {
        return (a % b + b) % b;
    }

    /** a over b rounded up, for a positive b. */
    public static int m_184652_(int a, int b) {
        return -Math.floorDiv(-a, b);
    }

    public static double m_14139_(double delta, double from, double to) {
        return from + delta * (to - from);
    }

    /** The angle, in degrees, wrapped into -180 (included) to 180 (excluded). */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** The signed turn, in degrees, from one angle to the other, the short way round. */
    public static float m_14118_(float from, float to) {
        return m_14177_(to - from);
    }

    /** The size, in degrees, of the turn from one angle to the other, the short way round. */
    public static float m_14145_(float from, float to) {
        return Math.abs(m_14118_(from, to));
    }

    /** Blends two angles, in degrees, the short way round. */
    public static float m_14189_(float delta, float from, float to) {
        return from + delta * m_14177_(to - from);
    }

    /** A fixed scrambled value for the position: the same position always gives the same value. */
    public static long m_14130_(int x, int y, int z) {
        // Mixes the coordinates differently from Minecraft's getSeed, so values here do not match
        // the game's for the same position.
        long h = x * 0x9E3779B97F4A7C15L + y * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        return h ^ h >>> 31;
    }
}
