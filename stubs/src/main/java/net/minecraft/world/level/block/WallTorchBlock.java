// Stand-in for Minecraft's WallTorchBlock: a torch fixed to the side of a block, facing away from it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallTorchBlock extends Block {
    /** FACING: the way the torch points, away from the block holding it. */
    public static final DirectionProperty f_58119_ = HorizontalDirectionalBlock.f_54117_;

    /**
     * No placement state is given here; the game's wall torch picks a facing it can survive on
     * from the directions the placer looks.
     */
    public WallTorchBlock(Properties properties) {
        super(properties);
    }

    /** The facing turns with the block. */
    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_58119_, rotation.m_55954_(state.m_61143_(f_58119_)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Mirroring is not overridden here, unlike the game's wall torch, which mirrors its
        // facing.
        builder.m_61104_(f_58119_);
    }

    /** A small stick leaning out from the wall. */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61143_(f_58119_)) {
            case SOUTH -> m_49796_(5.5, 3, 0, 10.5, 13, 5);
            case WEST -> m_49796_(11, 3, 5.5, 16, 13, 10.5);
            case EAST -> m_49796_(0, 3, 5.5, 5, 13, 10.5);
            default -> m_49796_(5.5, 3, 11, 10.5, 13, 16);
        };
    }

    /** Held by a whole side of the block behind it. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(f_58119_);
        BlockPos behind = pos.m_121945_(facing.m_122424_());
        return level.m_8055_(behind).m_60783_(level, behind, facing);
    }

    /** Falls off once the block behind no longer holds it. */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        return direction.m_122424_() == state.m_61143_(f_58119_) && !state.m_60710_(level, pos)
                ? Blocks.f_50016_.m_49966_()
                : state;
    }
}
