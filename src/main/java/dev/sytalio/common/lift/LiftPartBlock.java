/*
 * A horizontal-facing block with a fixed collision shape, turned at placement to face the player
 * who put it down. When it is removed on the server and not replaced by the same block, its owner
 * record in LiftData is dropped.
 */
package dev.sytalio.common.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Base for simple lift parts: a fixed shape, a facing, and forgetting the owner when removed. */
public class LiftPartBlock extends HorizontalDirectionalBlock
{
    private final VoxelShape shape;

    /**
     * Hardness 3 and blast resistance 1200, pistons cannot push it, and noOcclusion stops it
     * hiding neighbouring faces, since the shape is not a full cube.
     */
    public LiftPartBlock(final VoxelShape shape)
    {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60918_(SoundType.f_56743_)
                .m_60913_(3.0f, 1200.0f)
                .m_278166_(PushReaction.BLOCK)
                .m_60955_());
        this.shape = shape;
    }

    @Override
    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(final BlockPlaceContext context)
    {
        // Faces opposite to the placer's horizontal look direction, so its front points back at
        // them.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public void m_6810_(final BlockState state, final Level level, final BlockPos pos, final BlockState replacement, final boolean moved)
    {
        // A state change that leaves the same block in place keeps the owner, so only a real
        // removal or swap forgets it; client-side levels are skipped because ownership lives in
        // the server's LiftData.
        if (level instanceof ServerLevel server && !replacement.m_60713_(this))
        {
            LiftData.of(server).forgetOwner(pos);
        }
        super.m_6810_(state, level, pos, replacement, moved);
    }

    @Override
    public VoxelShape m_5940_(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context)
    {
        // The same shape serves every facing; it is not rotated.
        return shape;
    }
}
