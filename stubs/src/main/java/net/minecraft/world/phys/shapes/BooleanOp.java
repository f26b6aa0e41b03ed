// Stand-in for Minecraft's BooleanOp: how two shapes are combined, cell by cell.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    /** In one shape or the other but not both. */
    BooleanOp f_82687_ = (first, second) -> first != second;

    /** Whether a point inside the first shape or not, and the second or not, is in the result. */
    boolean m_82701_(boolean first, boolean second);
}
