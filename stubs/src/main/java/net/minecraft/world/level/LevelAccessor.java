// Stand-in for Minecraft's LevelAccessor: a level as blocks see it when they change their neighbours or ask for ticks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    /** Sets the state at the position; the flags say which updates follow (see Level). */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    /** Ticks the block at the position after the delay in ticks, if it is still that block then. */
    void m_186460_(BlockPos pos, Block block, int delay);
}
