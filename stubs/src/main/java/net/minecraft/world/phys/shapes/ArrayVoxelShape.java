// Stand-in for Minecraft's ArrayVoxelShape: a shape from a cell grid and the cell boundaries along each axis.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public class ArrayVoxelShape extends VoxelShape {
    /**
     * @param xs the boundaries along x, one more than the grid's cells along x; likewise ys and zs
     */
    public ArrayVoxelShape(DiscreteVoxelShape cells, double[] xs, double[] ys, double[] zs) {
        super(boxes(cells, xs, ys, zs));
    }

    /** One box per run of filled cells up a column. */
    private static List<AABB> boxes(DiscreteVoxelShape cells, double[] xs, double[] ys, double[] zs) {
        if (xs.length != cells.xSize + 1 || ys.length != cells.ySize + 1 || zs.length != cells.zSize + 1)
            throw new IllegalArgumentException("Lengths of point arrays must be consistent with the size of the VoxelShape.");
        List<AABB> boxes = new ArrayList<>();
        for (int x = 0; x < cells.xSize; x++)
            for (int z = 0; z < cells.zSize; z++)
                for (int y = 0; y < cells.ySize; y++) {
                    if (!cells.m_6696_(x, y, z)) continue;
                    int top = y;
                    while (top + 1 < cells.ySize && cells.m_6696_(x, top + 1, z)) top++;
                    boxes.add(new AABB(xs[x], ys[y], zs[z], xs[x + 1], ys[top + 1], zs[z + 1]));
                    y = top;
                }
        return boxes;
    }
}
