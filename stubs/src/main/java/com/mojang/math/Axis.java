// Stand-in for Minecraft's Axis: turns an angle into a JOML rotation about one of the three axes.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** About +x. */
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    /** About +y. */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** About +z. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** The rotation by the angle in radians. */
    Quaternionf m_252961_(float radians);

    /** The rotation by the angle in degrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
