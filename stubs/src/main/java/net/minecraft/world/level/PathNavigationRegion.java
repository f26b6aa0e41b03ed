// Stand-in for Minecraft's PathNavigationRegion: a level seen through a box of positions, as path finding reads it.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class PathNavigationRegion implements BlockGetter {
    private final Level level;
    private final BlockPos from;
    private final BlockPos to;

    /** The region between the two corners; outside it every block reads as air. */
    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.from = from;
        this.to = to;
    }

    /**
     * This is the exact box; Minecraft keeps the whole chunks holding the box, so blocks outside
     * the box but in those chunks still read as they are.
     */
    private boolean inside(BlockPos pos) {
        return pos.m_123341_() >= from.m_123341_() && pos.m_123341_() <= to.m_123341_()
                && pos.m_123342_() >= from.m_123342_() && pos.m_123342_() <= to.m_123342_()
                && pos.m_123343_() >= from.m_123343_() && pos.m_123343_() <= to.m_123343_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return inside(pos) ? level.m_8055_(pos) : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return inside(pos) ? level.m_7702_(pos) : null;
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }
}
