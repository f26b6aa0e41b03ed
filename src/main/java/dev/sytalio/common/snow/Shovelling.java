package dev.sytalio.common.snow;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * How a shovel takes snow off a stack and puts it down again, a few eighths per use.
 */
public final class Shovelling {

    /** Eighths of snow moved per use. */
    public static final int PER_USE = 4;

    private Shovelling() {}

    /**
     * Where the snow for this click lies, if anywhere. In order: the snow the clicked block
     * targets; snow at the place (the clicked block if it is a loose plant, else the block on
     * the clicked face); snow just under that place; and failing those, an empty stack at the
     * place if it is air or a loose plant and would be supported.
     */
    @Nullable
    public static SnowStacks.Stack spot(Level level, BlockPos clicked, Direction face) {
        BlockPos snow = SnowStacks.target(level, clicked);
        if (snow != null) {
            return SnowStacks.at(level, snow);
        }
        // A loose plant is replaced in place instead of building snow beside it.
        BlockPos place = SnowStacks.loosePlant(level.m_8055_(clicked)) ? clicked : clicked.m_121945_(face);
        if (SnowStacks.isSnow(level.m_8055_(place))) {
            return SnowStacks.at(level, place);
        }
        if (SnowStacks.isSnow(level.m_8055_(place.m_7495_()))) {
            return SnowStacks.at(level, place.m_7495_());
        }
        BlockState state = level.m_8055_(place);
        SnowStacks.Stack bare = new SnowStacks.Stack(place, 0);
        // An empty stack is offered only on air or a loose plant that would be supported.
        return state.m_60795_() || SnowStacks.loosePlant(state) ? (SnowStacks.supported(level, bare) ? bare : null) : null;
    }

    /**
     * Takes up to one use's worth of snow off the top of the stack at a block, on behalf of a
     * player, and returns how much was taken. If less than a block would be left unsupported,
     * only what lies above a whole block is taken. Nothing is taken when the stack is covered or
     * occupied, the player may not change it, or the edit is refused.
     */
    public static int scoop(ServerPlayer player, BlockPos snow, ItemStack shovel, int space) {
        ServerLevel level = player.m_284548_();
        SnowStacks.Stack stack = SnowStacks.at(level, snow);
        // The least of one use, the room given and the snow there. For example, 10 eighths with
        // space 6 gives 4, leaving 6.
        int taken = Math.min(Math.min(PER_USE, space), stack.eighths());
        int rest = stack.eighths() - taken;
        // A partial block left unsupported is not allowed. Only the eighths above a whole block
        // are taken: 10 gives 2 and leaves 8, while 6 gives 0. The result never exceeds the first
        // amount.
        if (rest > 0 && rest < 8 && !SnowStacks.supported(level, stack)) {
            taken = Math.max(0, stack.eighths() - 8);
        }
        if (taken <= 0
                || SnowStacks.covered(level, stack)
                || SnowStacks.occupied(level, stack)
                || !SnowEdit.mayChange(player, stack, shovel)) {
            return 0;
        }
        SnowEdit edit = new SnowEdit(level, snow, 1);
        edit.firmPowder(stack);
        int left = stack.eighths() - taken;
        // Top block first. keeps = clamp(left - 8i, 0, 8). For left 10 over two blocks, the upper
        // keeps 2 and the lower keeps 8.
        for (int i = stack.blocks() - 1; i >= 0; i--) {
            BlockPos pos = stack.bottom().m_6630_(i);
            BlockState state = level.m_8055_(pos);
            int had = SnowStacks.eighths(state);
            int keeps = Mth.m_14045_(left - 8 * i, 0, 8);
            if (keeps == 0) {
                edit.set(pos, Blocks.f_50016_.m_49966_());
            } else if (keeps < had) {
                boolean sloped = SnowWorld.isSnow(state);
                // Powder lies on top, so it loses what was taken first. Blocks that are not slope
                // snow come back with no powder and unpacked.
                int powder = sloped ? Math.max(0, state.m_61143_(SlopeSnowBlock.POWDER) - (had - keeps)) : 0;
                edit.set(pos, SlopeSnowBlock.of(keeps, powder, sloped && state.m_61143_(SlopeSnowBlock.PACKED)));
            }
        }
        // taken is reported only if the edit goes through.
        return finish(player, edit, new SnowStacks.Stack(stack.bottom(), left), snow, shovel) ? taken : 0;
    }

    /**
     * Puts up to one use's worth of snow onto a stack, on behalf of a player - the mirror of
     * {@link #scoop}. Returns how much was put down. The added snow is packed. Nothing is put
     * down when a stack with snow is covered, the stack is occupied, the player may not change
     * it, there is no room, or the edit is refused.
     */
    public static int dump(ServerPlayer player, SnowStacks.Stack spot, ItemStack shovel, int load) {
        ServerLevel level = player.m_284548_();
        // && binds tighter than ||. A covered spot blocks the dump only when it already has snow,
        // so an empty spot under something can still be filled.
        if (spot.eighths() > 0 && SnowStacks.covered(level, spot)
                || SnowStacks.occupied(level, spot)
                || !SnowEdit.mayChange(player, spot, shovel)) {
            return 0;
        }
        int room = SnowEdit.allowed(player, spot, SnowStacks.room(level, spot), shovel);
        // For example, 6 eighths with room 16 and load 10 give 4.
        int put = Math.min(Math.min(PER_USE, load), room - spot.eighths());
        if (put <= 0) {
            return 0;
        }
        SnowEdit edit = new SnowEdit(level, spot.bottom(), 1);
        SnowStacks.Stack after = new SnowStacks.Stack(spot.bottom(), spot.eighths() + put);
        edit.firmPowder(spot);
        for (int i = 0; i < after.blocks(); i++) {
            int had = Mth.m_14045_(spot.eighths() - 8 * i, 0, 8);
            int has = Math.min(8, after.eighths() - 8 * i);
            // Only blocks that gain snow are rewritten, as packed snow without powder. For
            // example, 6 + 4 gives 8 in the bottom block and 2 in the next.
            if (has > had) {
                edit.set(spot.bottom().m_6630_(i), SlopeSnowBlock.of(has, 0, true));
            }
        }
        return finish(player, edit, after, after.top(), shovel) ? put : 0;
    }

    /**
     * Slopes the thin snow of the changed stack and of the uncovered stacks around it that the
     * player may change, then finishes the edit for the player and returns whether it went
     * through.
     */
    private static boolean finish(
            ServerPlayer player, SnowEdit edit, SnowStacks.Stack changed, BlockPos at, ItemStack shovel) {
        ServerLevel level = player.m_284548_();
        edit.slopeThinSnow(changed);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // The centre is skipped because the changed stack was sloped just above.
                SnowStacks.Stack beside = (x == 0 && z == 0)
                        ? null
                        : SnowStacks.near(level, at.m_123341_() + x, at.m_123343_() + z, at.m_123342_());
                if (beside != null
                        && !SnowStacks.covered(level, beside)
                        && SnowEdit.mayChange(player, beside, shovel)) {
                    edit.slopeThinSnow(beside);
                }
            }
        }
        return edit.finish(player);
    }
}
