// Stand-in for Forge's BlockSnapshot: the block state a position of a level held when the snapshot was taken.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replaced;

    private BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState replaced) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.replaced = replaced;
    }

    /** Takes the state now at the position. */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        // The dimension argument is ignored, and no block entity data or flags are kept, though
        // Forge's snapshot stores all three for restoring.
        return new BlockSnapshot(level, pos, level.m_8055_(pos));
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state when the snapshot was taken. */
    public BlockState getReplacedBlock() {
        return replaced;
    }

    /** The state the level holds at the position now. */
    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }

    @Override
    public String toString() {
        return "BlockSnapshot[" + pos + " " + replaced + "]";
    }
}
