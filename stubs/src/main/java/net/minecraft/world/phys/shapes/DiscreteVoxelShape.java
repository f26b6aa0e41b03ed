// Stand-in for Minecraft's DiscreteVoxelShape: a grid of cells, each filled or not.
package net.minecraft.world.phys.shapes;

public abstract class DiscreteVoxelShape {
    final int xSize;
    final int ySize;
    final int zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        if (xSize < 0 || ySize < 0 || zSize < 0)
            throw new IllegalArgumentException("Need all positive sizes: x: " + xSize + ", y: " + ySize + ", z: " + zSize);
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    /** Whether the cell is filled. */
    public abstract boolean m_6696_(int x, int y, int z);

    /** Fills the cell. */
    public abstract void m_142703_(int x, int y, int z);
}
