// Stand-in for Minecraft's RelativeMovement: the axes of a teleport a client takes as offsets from where it is.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
