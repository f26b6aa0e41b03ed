// Stand-in for Minecraft's CrossCollisionBlock: a post that joins its four horizontal neighbours with arms (fences, bars, panes).
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CrossCollisionBlock extends Block {
    /** NORTH: an arm to the north. */
    public static final BooleanProperty f_52309_ = BooleanProperty.m_61465_("north");
    /** EAST. */
    public static final BooleanProperty f_52310_ = BooleanProperty.m_61465_("east");
    /** SOUTH. */
    public static final BooleanProperty f_52311_ = BooleanProperty.m_61465_("south");
    /** WEST. */
    public static final BooleanProperty f_52312_ = BooleanProperty.m_61465_("west");

    private static final Map<Direction, BooleanProperty> ARMS = Map.of(Direction.NORTH, f_52309_,
            Direction.EAST, f_52310_, Direction.SOUTH, f_52311_, Direction.WEST, f_52312_);

    /** Widths and heights in pixels: the post's, the arms', and the height entities collide with. */
    private final double postWidth;
    private final double armWidth;
    private final double height;
    private final double collisionHeight;

    protected CrossCollisionBlock(double postWidth, double armWidth, double height, double collisionHeight,
                                  Properties properties) {
        super(properties);
        this.postWidth = postWidth;
        this.armWidth = armWidth;
        this.height = height;
        this.collisionHeight = collisionHeight;
        m_49959_(m_49966_().m_61124_(f_52309_, false).m_61124_(f_52310_, false).m_61124_(f_52311_, false)
                .m_61124_(f_52312_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // There is no waterlogged property, unlike vanilla, where these blocks can hold water.
        builder.m_61104_(f_52309_, f_52310_, f_52311_, f_52312_);
    }

    /** The arms turn with the block. */
    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        BlockState turned = state;
        for (Map.Entry<Direction, BooleanProperty> arm : ARMS.entrySet()) {
            turned = turned.m_61124_(ARMS.get(rotation.m_55954_(arm.getKey())), state.m_61143_(arm.getValue()));
        }
        return turned;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, height);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, collisionHeight);
    }

    /** The post in the middle and an arm towards each joined side, the given number of pixels high. */
    private VoxelShape shape(BlockState state, double top) {
        double p1 = 8 - postWidth / 2;
        double p2 = 8 + postWidth / 2;
        double a1 = 8 - armWidth / 2;
        double a2 = 8 + armWidth / 2;
        VoxelShape shape = m_49796_(p1, 0, p1, p2, top, p2);
        if (state.m_61143_(f_52309_)) shape = Shapes.m_83110_(shape, m_49796_(a1, 0, 0, a2, top, a1));
        if (state.m_61143_(f_52311_)) shape = Shapes.m_83110_(shape, m_49796_(a1, 0, a2, a2, top, 16));
        if (state.m_61143_(f_52312_)) shape = Shapes.m_83110_(shape, m_49796_(0, 0, a1, a1, top, a2));
        if (state.m_61143_(f_52310_)) shape = Shapes.m_83110_(shape, m_49796_(a2, 0, a1, 16, top, a2));
        return shape;
    }

    /** An arm reaches a horizontal neighbour of the same kind of block, or one whose facing side is whole. */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        BooleanProperty arm = ARMS.get(direction);
        if (arm == null) return state;
        // Oak fence and iron bars are both exactly this class in this stub, so they join each
        // other, which vanilla fences and bars do not.
        boolean joins = neighbour.m_60734_().getClass() == getClass()
                || neighbour.m_60783_(level, neighbourPos, direction.m_122424_());
        return state.m_61124_(arm, joins);
    }
}
