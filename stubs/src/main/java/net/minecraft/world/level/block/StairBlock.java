// Stand-in for Minecraft's StairBlock: a half slab with a raised step along the side it faces.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StairBlock extends Block {
    /** FACING: the side the step rises on. */
    public static final DirectionProperty f_56841_ = BlockStateProperties.f_61374_;
    /** HALF: whether the slab part is the top or the bottom half. */
    public static final EnumProperty<Half> f_56842_ =
            new EnumProperty<>("half", List.of(Half.BOTTOM, Half.TOP)) {};

    public StairBlock(Properties properties) {
        super(properties);
    }

    /** The facing turns with the block. */
    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Mirroring is not overridden here, unlike the game's stair, which mirrors the facing and
        // corner shape.
        return state.m_61124_(f_56841_, rotation.m_55954_(state.m_61143_(f_56841_)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The game's stair also has waterlogged and corner-shape properties; without them these
        // stairs never form inner or outer corners.
        builder.m_61104_(f_56841_, f_56842_);
    }

    /** The slab half, joined by the other half on the facing side. */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean top = state.m_61143_(f_56842_) == Half.TOP;
        VoxelShape slab = top ? m_49796_(0, 8, 0, 16, 16, 16) : m_49796_(0, 0, 0, 16, 8, 16);
        double y1 = top ? 0 : 8;
        double y2 = top ? 8 : 16;
        Direction facing = state.m_61143_(f_56841_);
        VoxelShape step = switch (facing) {
            case SOUTH -> m_49796_(0, y1, 8, 16, y2, 16);
            case EAST -> m_49796_(8, y1, 0, 16, y2, 16);
            case WEST -> m_49796_(0, y1, 0, 8, y2, 16);
            default -> m_49796_(0, y1, 0, 16, y2, 8);
        };
        return Shapes.m_83110_(slab, step);
    }
}
