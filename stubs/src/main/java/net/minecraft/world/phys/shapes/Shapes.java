// Stand-in for Minecraft's Shapes: makes and combines block shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** The whole block. */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /** One box, in blocks; a box with no volume gives the empty shape. */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return m_83064_(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape m_83064_(AABB box) {
        if (box.f_82291_ - box.f_82288_ < 1.0E-7 || box.f_82292_ - box.f_82289_ < 1.0E-7
                || box.f_82293_ - box.f_82290_ < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(box));
    }

    /** The union of the two shapes. */
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        if (a.m_83281_()) return b;
        if (b.m_83281_()) return a;
        // The two box lists are only joined here, overlaps and duplicates included; Minecraft's or
        // builds one combined shape whose boxes do not overlap.
        List<AABB> boxes = new ArrayList<>(a.m_83299_());
        boxes.addAll(b.m_83299_());
        return new VoxelShape(boxes);
    }

    /**
     * Whether combining the shapes with the operation leaves anything. Space is cut at every box
     * face of either shape; each piece is in a shape when its centre is inside one of its boxes.
     */
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.m_82701_(false, false)) throw new IllegalArgumentException("Operation keeps what is in neither shape");
        double[][] cuts = new double[3][];
        for (Direction.Axis axis : Direction.Axis.values()) {
            TreeSet<Double> at = new TreeSet<>();
            for (VoxelShape shape : List.of(a, b))
                for (AABB box : shape.m_83299_()) {
                    at.add(box.m_82340_(axis));
                    at.add(box.m_82374_(axis));
                }
            cuts[axis.ordinal()] = at.stream().mapToDouble(Double::doubleValue).toArray();
        }
        for (int x = 0; x + 1 < cuts[0].length; x++)
            for (int y = 0; y + 1 < cuts[1].length; y++)
                for (int z = 0; z + 1 < cuts[2].length; z++) {
                    double cx = (cuts[0][x] + cuts[0][x + 1]) / 2;
                    double cy = (cuts[1][y] + cuts[1][y + 1]) / 2;
                    double cz = (cuts[2][z] + cuts[2][z + 1]) / 2;
                    if (op.m_82701_(holds(a, cx, cy, cz), holds(b, cx, cy, cz))) return true;
                }
        return false;
    }

    private static boolean holds(VoxelShape shape, double x, double y, double z) {
        for (AABB box : shape.m_83299_())
            if (box.m_82393_(x, y, z)) return true;
        return false;
    }
}
