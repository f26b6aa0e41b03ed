// Stand-in for Minecraft's Mirror: a flip left to right (along z) or front to back (along x).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/**
 * Vanilla Mirror can also mirror a Direction itself, but this stub handles only rotations.
 */
public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** A rotation counted in {@code steps} steps a full turn, mirrored. */
    public int m_54843_(int rotation, int steps) {
        return switch (this) {
            case LEFT_RIGHT -> Math.floorMod(steps / 2 - rotation, steps);
            case FRONT_BACK -> Math.floorMod(-rotation, steps);
            case NONE -> rotation;
        };
    }

    /** The rotation that takes the direction to its mirror image. */
    public Rotation m_54846_(Direction direction) {
        boolean flipped = switch (this) {
            case LEFT_RIGHT -> direction == Direction.NORTH || direction == Direction.SOUTH;
            case FRONT_BACK -> direction == Direction.EAST || direction == Direction.WEST;
            case NONE -> false;
        };
        return flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
