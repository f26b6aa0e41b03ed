// Stand-in for Minecraft's Direction: the six block faces, with their axes and steps.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum Direction {
    DOWN(Axis.Y, 0, -1, 0, -1),
    UP(Axis.Y, 0, 1, 0, -1),
    NORTH(Axis.Z, 0, 0, -1, 2),
    SOUTH(Axis.Z, 0, 0, 1, 0),
    WEST(Axis.X, -1, 0, 0, 1),
    EAST(Axis.X, 1, 0, 0, 3);

    private final Axis axis;
    private final Vec3i normal;
    private final int horizontalIndex;

    Direction(Axis axis, int dx, int dy, int dz, int horizontalIndex) {
        this.axis = axis;
        this.normal = new Vec3i(dx, dy, dz);
        this.horizontalIndex = horizontalIndex;
    }

    /** Index over all six: down, up, north, south, west, east. */
    public int m_122411_() {
        return ordinal();
    }

    /** Index over the four horizontal ones: south 0, west 1, north 2, east 3; -1 for up and down. */
    public int m_122416_() {
        return horizontalIndex;
    }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public int m_122429_() {
        return normal.m_123341_();
    }

    public int m_122430_() {
        return normal.m_123342_();
    }

    public int m_122431_() {
        return normal.m_123343_();
    }

    /** The lower-case name, e.g. "north". */
    public String m_122433_() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Axis m_122434_() {
        return axis;
    }

    /** The yaw, in degrees, of a horizontal direction: south 0, west 90, north 180, east 270. */
    public float m_122435_() {
        return (horizontalIndex & 3) * 90;
    }

    /** The one-block step toward this direction. */
    public Vec3i m_122436_() {
        return normal;
    }

    @Override
    public String toString() {
        return m_122433_();
    }

    /** The three axes. */
    public enum Axis {
        X, Y, Z;

        public boolean m_122478_() {
            return this == Y;
        }

        public boolean m_122479_() {
            return this != Y;
        }

        /** Picks the value belonging to this axis. */
        public double m_6150_(double x, double y, double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The horizontal and the vertical directions. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
