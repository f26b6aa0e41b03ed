package dev.sytalio.common.snow;

import java.util.Arrays;

import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block shape whose top is a four by four grid of heights, one for each quarter-block cell, so
 * the top can step up or down between any of the cells.
 */
final class StepShape extends ArrayVoxelShape {

    /** The quarter-block boundaries along x and z. */
    private static final double[] ACROSS = {0, .25, .5, .75, 1};

    private StepShape(DiscreteVoxelShape filled, double[] heights) {
        super(filled, ACROSS, heights, ACROSS);
    }

    /**
     * From one height, in blocks, for each quarter-block cell. A level top comes back as a plain
     * box, or as an empty shape when no cell is above zero.
     */
    static VoxelShape of(double[][] heights) {
        // Every distinct height is a face of its own, so there are at most this many, plus the floor.
        double[] levels = new double[17];
        int found = 1;
        boolean level = true;
        for (double[] row : heights)
            for (double height : row) {
                level &= height == heights[0][0];
                // levels[0] stays 0 as the floor. Sixteen cells give at most 16 heights, hence 17
                // slots. Heights of zero or below add none.
                if (height > 0) levels[found++] = height;
            }
        // If every cell has the same height of zero or less, the result is the empty shape.
        if (level) return found == 1 ? Shapes.m_83040_() : Shapes.m_83048_(0, 0, 0, 1, heights[0][0], 1);

        Arrays.sort(levels, 0, found);
        int distinct = 1;
        // Sorting and dropping repeats keeps the floor first. For example, heights .5, .25 and .5
        // give 0, .25 and .5.
        for (int i = 1; i < found; i++)
            if (levels[i] > levels[distinct - 1]) levels[distinct++] = levels[i];

        BitSetDiscreteVoxelShape filled = new BitSetDiscreteVoxelShape(4, distinct - 1, 4);
        for (int x = 0; x < 4; x++)
            for (int z = 0; z < 4; z++)
                for (int y = 0; y < distinct - 1 && levels[y + 1] <= heights[x][z]; y++)
                    filled.m_142703_(x, y, z);

        // The copy keeps only the distinct boundaries, one more than the slabs.
        return new StepShape(filled, Arrays.copyOf(levels, distinct));
    }
}
