// Stand-in for Minecraft's Pose: how an entity holds itself, which sets its size.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING,
    /**
     * Minecraft also has SLEEPING, FALL_FLYING, DYING and others.
     */
    SWIMMING
}
