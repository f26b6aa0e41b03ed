// Stand-in for Minecraft's Rotation: a turn by a whole number of quarter turns clockwise.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    private static final Direction[] CLOCKWISE = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** The direction turned; up and down stay. */
    public Direction m_55954_(Direction direction) {
        for (int i = 0; i < CLOCKWISE.length; i++) {
            if (CLOCKWISE[i] == direction) {
                return CLOCKWISE[(i + ordinal()) % 4];
            }
        }
        // The game flips up and down on a half turn and throws on quarter turns.
        return direction;
    }

    /** A rotation counted in {@code steps} steps a full turn, turned. */
    public int m_55949_(int rotation, int steps) {
        return Math.floorMod(rotation + ordinal() * steps / 4, steps);
    }
}
