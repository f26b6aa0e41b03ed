// Stand-in for Minecraft's SnowLayerBlock: one to eight layers of snow, each two pixels, on firm ground.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public static final IntegerProperty f_56581_ = IntegerProperty.m_61631_("layers", 1, 8);

    /**
     * No pathfinding override here; the game's snow lets land mobs through up to four layers.
     */
    public SnowLayerBlock(Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_56581_, 1));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56581_);
    }

    /** Two pixels a layer. */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return m_49796_(0, 0, 0, 16, 2 * state.m_61143_(f_56581_), 16);
    }

    /** One layer less than drawn, so entities sink in a little. */
    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int layers = state.m_61143_(f_56581_);
        return layers == 1 ? Shapes.m_83040_() : m_49796_(0, 0, 0, 16, 2 * (layers - 1), 16);
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return m_5940_(state, level, pos, CollisionContext.m_82749_());
    }

    /** Placed where snow lies, one more layer (eight at most); elsewhere a single layer. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState here = context.m_43725_().m_8055_(context.m_8083_());
        if (here.m_60713_(this)) return here.m_61124_(f_56581_, Math.min(8, here.m_61143_(f_56581_) + 1));
        return super.m_5573_(context);
    }

    /** Not on ice; on a whole top face, or on eight layers of snow. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos under = pos.m_7495_();
        BlockState below = level.m_8055_(under);
        if (below.m_60713_(Blocks.f_50126_) || below.m_60713_(Blocks.f_50354_)) {
            return false;
        }
        // The game reads which blocks refuse snow, and which always hold it, from block tags; this
        // stub checks two fixed blocks and has no always-allowed list.
        return below.m_60783_(level, under, Direction.UP)
                || below.m_60713_(this) && below.m_61143_(f_56581_) == 8;
    }

    /** Turns to air once it can no longer stay. */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        return state.m_60710_(level, pos) ? super.m_7417_(state, direction, neighbour, level, pos, neighbourPos)
                : Blocks.f_50016_.m_49966_();
    }
}
