/*
 * Defines the standing trail sign, the bottom block of a stack, whose only state is a sixteen-step
 * ROTATION. Placing, rotating and mirroring just set ROTATION, while player breaks, removal and
 * scheduled ticks are passed to TrailStacks together with the block entity that holds the stack's
 * boards.
 */
package dev.sytalio.common.sign;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The standing trail sign; the bottom block of a sign stack.
 */
public final class TrailSignBlock extends AbstractTrailSignBlock {

    /**
     * Sixteenths of a turn, 22.5 degrees each.
     */
    public static final IntegerProperty ROTATION = BlockStateProperties.f_61390_;

    /**
     * A thin post in the middle of the block.
     */
    private static final VoxelShape SHAPE =
            Block.m_49796_(4.0, 0.0, 4.0, 12.0, 16.0, 12.0);

    /**
     * Facing 0 is only the default; placement replaces it through the player's yaw.
     */
    TrailSignBlock() {
        m_49959_(f_49792_.m_61090_().m_61124_(ROTATION, 0));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(ROTATION);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos,
            Player player, boolean willHarvest, FluidState fluid) {
        // Forge treats a false return as the block not being removed, so the stack logic can take
        // a board off instead of destroying the whole sign.
        if (TrailStacks.broken(state, level, pos, player)) {
            // The stack handled the break itself; the block stays.
            return false;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /**
     * Collapses the stack when the sign is removed, unless only its state
     * changes or it is being moved.
     */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Skipped when the block stays the same and only its state changes. Collapse must run
        // before the superclass call, since that call drops the block entity that holds the
        // boards.
        if (!state.m_60713_(next.m_60734_()) && !TrailStacks.moving(next)
                && level.m_7702_(pos) instanceof TrailSignBlockEntity sign) {
            TrailStacks.collapse(level, pos, sign);
        }

        super.m_6810_(state, level, pos, next, moved);
    }

    /**
     * Lets the stack settle on a scheduled tick.
     */
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Ticks come from a top part that was moved while the stack still reached it; it schedules
        // this block one tick ahead.
        TrailStacks.settle(level, pos);
    }

    /**
     * Adding 180 degrees turns the face toward the player: a yaw of 90 gives 270, which is segment
     * 12.
     */
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(ROTATION,
                RotationSegment.m_246374_(context.m_7074_() + 180.0F));
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * A quarter turn adds four steps, wrapping at 16: rotation 14 turned clockwise becomes 2.
     */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(ROTATION, rotation.m_55949_(state.m_61143_(ROTATION), 16));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_61124_(ROTATION, mirror.m_54843_(state.m_61143_(ROTATION), 16));
    }
}
