// Stand-in for Minecraft's BitSetDiscreteVoxelShape: a cell grid kept as one bit per cell.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public final class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet cells;

    /** An empty grid of the given size. */
    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);
        this.cells = new BitSet(xSize * ySize * zSize);
    }

    private int index(int x, int y, int z) {
        // A cell outside the grid throws here; Minecraft's isFull does no such check and reads the
        // bit at the computed index.
        if (x < 0 || y < 0 || z < 0 || x >= xSize || y >= ySize || z >= zSize)
            throw new IndexOutOfBoundsException("Cell " + x + ", " + y + ", " + z + " outside " + xSize + "x" + ySize + "x" + zSize);
        return (x * ySize + y) * zSize + z;
    }

    @Override
    public boolean m_6696_(int x, int y, int z) {
        return cells.get(index(x, y, z));
    }

    @Override
    public void m_142703_(int x, int y, int z) {
        cells.set(index(x, y, z));
    }
}
