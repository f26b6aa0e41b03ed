// Stand-in for Minecraft's VoxelShape: a block-sized shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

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

    public VoxelShape m_83216_(double x, double y, double z) {
        if (boxes.isEmpty()) return this;
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.m_82386_(x, y, z));
        return new VoxelShape(moved);
    }

    /**
     * How far the moving box can go along the axis, up to the wanted distance, before it runs into
     * this shape. Only boxes it overlaps across the other two axes and that lie ahead of it stop it.
     */
    public double m_83263_(Direction.Axis axis, AABB moving, double wanted) {
        if (Math.abs(wanted) < EPSILON) return 0.0;
        for (AABB box : boxes) {
            if (!overlapsAcross(axis, box, moving)) continue;
            if (wanted > 0 && box.m_82340_(axis) >= moving.m_82374_(axis) - EPSILON)
                wanted = Math.min(wanted, box.m_82340_(axis) - moving.m_82374_(axis));
            else if (wanted < 0 && box.m_82374_(axis) <= moving.m_82340_(axis) + EPSILON)
                wanted = Math.max(wanted, box.m_82374_(axis) - moving.m_82340_(axis));
        }
        return Math.abs(wanted) < EPSILON ? 0.0 : wanted;
    }

    private static boolean overlapsAcross(Direction.Axis along, AABB a, AABB b) {
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (axis == along) continue;
            if (a.m_82374_(axis) - EPSILON <= b.m_82340_(axis) || b.m_82374_(axis) - EPSILON <= a.m_82340_(axis))
                return false;
        }
        return true;
    }

    /** Where the segment first enters the shape placed at the block; null when it does not. */
    @Nullable
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        return AABB.m_82342_(boxes, from, to, pos);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
