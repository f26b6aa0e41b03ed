/*
 * Marks the top half of a two-block plant standing above snow, carrying its own PlantedSnowEntity
 * so it can remember the plant too. It survives only while a PlantedSnowBlock is directly below
 * it. When it is removed on the server, and not by being moved, it reads the remembered plant
 * before the parent removal runs, then hands that memory and the replacing state to
 * PlantCover.carry.
 */
package dev.sytalio.common.snow;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The top half of a two-block tall plant showing above snow. It has no collision and stands
 * only on a {@link PlantedSnowBlock}, and it remembers the plant like the snow under it does.
 */
public class PlantTopBlock extends BushBlock implements EntityBlock {

    public PlantTopBlock() {
        // The block has no collision, is destroyed rather than pushed by pistons, and uses a plant
        // sound.
        super(BlockBehaviour.Properties.m_284310_()
                .m_280170_()
                .m_60910_()
                .m_60955_()
                .m_60966_()
                .m_60918_(SoundType.f_56740_)
                .m_278166_(PushReaction.DESTROY));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PlantedSnowEntity(pos, state);
    }

    /**
     * An empty collision shape lets entities pass through the plant top as they would through
     * grass above the snow.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Only the block directly below is checked, so removing that snow makes this half unable
        // to survive.
        return level.m_8055_(pos.m_7495_()).m_60734_() instanceof PlantedSnowBlock;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Memory is null on the client and during moves, so carry gets nothing to keep in those
        // cases. It must be read before the parent removal, which can drop this position's block
        // entity along with the plant stored in it.
        BlockState memory = !moving && !level.f_46443_ ? PlantCover.plantUnder(level, pos) : null;
        super.m_6810_(state, level, pos, newState, moving);
        PlantCover.carry(level, pos, memory, newState);
    }
}
