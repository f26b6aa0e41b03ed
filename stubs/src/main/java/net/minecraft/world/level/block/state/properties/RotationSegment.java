// Stand-in for Minecraft's RotationSegment: converts between degrees and sixteenths of a turn.
package net.minecraft.world.level.block.state.properties;

public class RotationSegment {
    /** The nearest of the sixteen segments to the angle in degrees. */
    public static int m_246374_(float degrees) {
        return (int) Math.floor(degrees * 16.0F / 360.0F + 0.5F) & 15;
    }

    /** The angle in degrees of a segment. */
    public static float m_245107_(int segment) {
        return segment * 22.5F;
    }
}
