// Stand-in for Minecraft's VoxelShape: a block-sized shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    /** Gaps this small count as touching. */
    private static final double EPSILON = 1.0E-7;

    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** The boxes making up the shape. */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** The lowest coordinate along the axis; positive infinity for the empty shape. */
    public double m_83288_(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) min = Math.min(min, box.m_82340_(axis));
        return min;
    }

    /** The highest coordinate along the axis; negative infinity for the empty shape. */
    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, box.m_82374_(axis));
        return max;
    }

    /** The smallest box holding the whole shape. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) bounds = bounds.m_82367_(box);
        return bounds;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
