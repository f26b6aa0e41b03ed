// Stand-in for Minecraft's BushBlock: a plant that needs firm ground below and goes when it loses it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class BushBlock extends Block {
    public BushBlock(Properties properties) {
        super(properties);
    }

    /** Stands on a block with a whole top face. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // Any whole top face serves here, stone included, whereas vanilla bushes accept only
        // dirt-like blocks and farmland.
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    /** Turns to air once it can no longer stand. */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        return state.m_60710_(level, pos) ? super.m_7417_(state, direction, neighbour, level, pos, neighbourPos)
                : Blocks.f_50016_.m_49966_();
    }
}
