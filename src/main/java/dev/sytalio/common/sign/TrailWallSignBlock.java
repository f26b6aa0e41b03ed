/*
 * A trail sign block hung on a wall, with a single horizontal facing that is chosen at placement,
 * drives the collision shape and is updated when the block is rotated or mirrored. Placement walks
 * the context's directions in order and faces the sign away from the first horizontal one with a
 * supporting neighbour.
 */
package dev.sytalio.common.sign;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A trail sign hung on the side of a solid block, facing away from it.
 */
public final class TrailWallSignBlock extends AbstractTrailSignBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    TrailWallSignBlock() {
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        for (Direction direction : context.m_6232_()) {
            // Vertical directions are skipped, so a ceiling or floor neighbour never supports a
            // wall sign.
            if (direction.m_122434_().m_122479_()
                    && context.m_43725_().m_8055_(context.m_8083_().m_121945_(direction)).m_280296_()) {
                // Facing is the opposite of the support's direction: a support to the north gives
                // a south-facing sign.
                return m_49966_().m_61124_(FACING, direction.m_122424_());
            }
        }

        // Returning null refuses the placement when no horizontal neighbour qualifies.
        return null;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A two-pixel plate against the supporting block.
        return switch (state.m_61143_(FACING)) {
            // For a south-facing sign the support is north, so the plate spans z 0 to 2, the
            // block's north edge; the other cases mirror this, with NORTH as the default.
            case SOUTH -> Block.m_49796_(0, 4, 0, 16, 12, 2);
            case WEST -> Block.m_49796_(14, 4, 0, 16, 12, 16);
            case EAST -> Block.m_49796_(0, 4, 0, 2, 12, 16);
            default -> Block.m_49796_(0, 4, 14, 16, 12, 16);
        };
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}
