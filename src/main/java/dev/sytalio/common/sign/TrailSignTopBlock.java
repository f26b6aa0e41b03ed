package dev.sytalio.common.sign;

import dev.sytalio.sign.SignStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible upper part of a tall trail sign stack. PART is its height
 * above the bottom sign block.
 */
public final class TrailSignTopBlock extends Block {

    /**
     * At most two parts sit above the bottom block, so a stack spans at most three blocks.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 1, 2);

    /**
     * Whether this part covers the whole block or only its lower half.
     */
    public static final BooleanProperty FULL = BooleanProperty.m_61465_("full");

    private static final VoxelShape HALF = Block.m_49796_(4.0, 0.0, 4.0, 12.0, 8.0, 12.0);
    private static final VoxelShape WHOLE = Block.m_49796_(4.0, 0.0, 4.0, 12.0, 16.0, 12.0);

    TrailSignTopBlock() {
        // With PushReaction.BLOCK, a top part cannot be pushed.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60918_(SoundType.f_56736_)
                .m_60978_(1.0F)
                .m_280606_()
                .m_60910_()
                .m_60955_()
                .m_222994_()
                .m_278166_(PushReaction.BLOCK));

        m_49959_(f_49792_.m_61090_().m_61124_(PART, 1).m_61124_(FULL, false));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(PART, FULL);
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FULL gives a post 16 high; otherwise it is 8 high.
        return state.m_61143_(FULL) ? WHOLE : HALF;
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos,
            Player player, boolean willHarvest, FluidState fluid) {
        if (TrailStacks.broken(state, level, pos, player)) {
            // The stack handled the break itself; the block stays.
            return false;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /**
     * Shortens the stack when this part goes while the stack still
     * reaches it.
     */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        int part = state.m_61143_(PART);
        // For example, part 2 at y 66 has its base at y 64.
        BlockPos base = pos.m_6625_(part);

        // This acts only on the server, only when the block really changes, and only while the
        // base is still a standing sign whose board count still reaches this part.
        if (!state.m_60713_(next.m_60734_()) && level instanceof ServerLevel server
                && level.m_8055_(base).m_60734_() == SignRegistry.STANDING.get()
                && level.m_7702_(base) instanceof TrailSignBlockEntity sign
                && SignStack.cells(sign.boards().size()) > part) {
            // When being moved, the bottom block re-checks the stack on
            // its next tick instead.
            if (TrailStacks.moving(next)) {
                // The base's tick settles the stack.
                server.m_186460_(base, SignRegistry.STANDING.get(), 1);
            } else {
                // For example, part 1 passes 1 and part 2 passes 3.
                TrailStacks.shorten(server, base, 2 * part - 1, true);
            }
        }

        super.m_6810_(state, level, pos, next, moved);
    }

    /**
     * Checks on the next tick whether this part is still wanted.
     */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // The check waits one tick, so it runs after the whole stack has been placed.
        level.m_186460_(pos, this, 1);
    }

    /**
     * Any neighbour change schedules the same check.
     */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // The state is returned unchanged; any removal happens on the tick, not during the
        // neighbour update.
        level.m_186460_(pos, this, 1);

        return state;
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!TrailStacks.wanted(level, pos, state)) {
            // No longer part of a stack: removed without drops.
            level.m_7471_(pos, false);
        }
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return TrailStacks.use(state, level, pos, player, hand, hit);
    }

    /**
     * Pick-block gives the trail sign item.
     */
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(SignRegistry.ITEM.get());
    }
}
