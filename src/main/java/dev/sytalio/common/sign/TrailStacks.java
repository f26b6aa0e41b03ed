package dev.sytalio.common.sign;

import dev.sytalio.common.Permissions;
import dev.sytalio.sign.SignBoard;
import dev.sytalio.sign.SignStack;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Operations on the column of blocks of a trail sign post: finding its
 * base, growing, shortening and breaking it.
 */
public final class TrailStacks {

    /**
     * Static helpers only; never instantiated.
     */
    private TrailStacks() {}

    /**
     * Whether a block is a standing sign, or a top block resting on an
     * unbroken column down to one.
     */
    static boolean stands(BlockGetter level, BlockPos pos, BlockState state) {
        // Any block other than a top block stands only if it is the standing sign itself.
        if (state.m_60734_() != SignRegistry.TOP.get()) {
            return state.m_60734_() == SignRegistry.STANDING.get();
        }
        BlockState below = level.m_8055_(pos.m_7495_());
        // The first cell above the base must sit directly on the standing sign.
        if (state.m_61143_(TrailSignTopBlock.PART) == 1) {
            return below.m_60734_() == SignRegistry.STANDING.get();
        }
        // A higher cell stands only on a part-1 top block that itself stands, checked by recursion
        // down to the base.
        return below.m_60734_() == SignRegistry.TOP.get()
                && below.m_61143_(TrailSignTopBlock.PART) == 1
                && stands(level, pos.m_7495_(), below);
    }

    /**
     * The position of the sign block carrying this block: the block itself
     * for a sign block, the base below for a standing top block, otherwise
     * none.
     */
    public static Optional<BlockPos> base(BlockGetter level, BlockPos pos, BlockState state) {
        // Both sign blocks, wall or standing, are their own base.
        if (state.m_60734_() instanceof AbstractTrailSignBlock) {
            return Optional.of(pos);
        }
        if (state.m_60734_() == SignRegistry.TOP.get() && stands(level, pos, state)) {
            // PART counts cells above the base, so the base is that many blocks down; part 2 at y
            // 70 gives y 68.
            return Optional.of(pos.m_6625_(state.m_61143_(TrailSignTopBlock.PART)));
        }
        return Optional.empty();
    }

    /**
     * The sign response to a right-click: with a trail sign in hand on a
     * post, hang a board; otherwise open the stack at the board pointed at
     * (the first one for a wall sign). A top block without a base is
     * removed. The whole turn is server-side; the client only gets the
     * sided result.
     */
    static InteractionResult use(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            // A refused player gets FAIL and nothing changes, not even the removal of a loose top
            // block.
            if (Permissions.refuses(serverPlayer, Permissions.SIGN)) return InteractionResult.FAIL;
            Optional<BlockPos> base = base(level, pos, state);
            // A top block with no standing base is left over from a broken post and is cleared on
            // contact.
            if (base.isEmpty()) level.m_7471_(pos, false);
            else if (level.m_7702_(base.get()) instanceof TrailSignBlockEntity sign) {
                ItemStack held = player.m_21120_(hand);
                // True when the clicked block is not the wall sign, so a wall sign never takes a
                // new board and always opens board 0.
                boolean onPost = state.m_60734_() != SignRegistry.WALL.get();
                if (onPost && held.m_150930_(SignRegistry.ITEM.get())) add(serverPlayer, base.get(), held);
                else TrailSigns.open(serverPlayer, base.get(),
                        onPost ? SignStack.boardAt(pointedAt(serverPlayer, base.get(), hit), sign.boards().size()) : 0);
            }
        }
        // Returned on both sides, including when nothing was found at the base.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * The top block for one cell of a column holding this many boards;
     * FULL when the boards fill the whole cell.
     */
    static BlockState top(int cell, int boards) {
        return SignRegistry.TOP.get().m_49966_()
                .m_61124_(TrailSignTopBlock.PART, cell)
                .m_61124_(TrailSignTopBlock.FULL, SignStack.height(boards, cell) == 16);
    }

    /** Remove the top board, dropping it when giveBack is set. */
    public static void takeTop(ServerLevel level, BlockPos base, boolean giveBack) {
        // Keeps all boards but the last.
        if (level.m_7702_(base) instanceof TrailSignBlockEntity sign) shorten(level, base, sign.boards().size() - 1, giveBack);
    }

    /**
     * Cut the column down to its first {@code keep} boards, dropping the
     * removed ones when giveBack is set, then refit or remove the top
     * blocks above the base.
     */
    public static void shorten(ServerLevel level, BlockPos base, int keep, boolean giveBack) {
        if (!(level.m_7702_(base) instanceof TrailSignBlockEntity sign)) {
            return;
        }

        // Boards come off from the top down.
        for (int board = sign.boards().size() - 1; board >= keep; board--) {
            sign.removeTop();
            // The index is passed so the item drops at the height of the board it came from.
            if (giveBack) giveBack(level, base, board);
        }

        // Every top block of the column is refitted to the kept boards,
        // or removed when the kept boards no longer reach its cell.
        for (int part = SignStack.cells(SignStack.MAX_BOARDS) - 1; part > 0; part--) {
            BlockPos at = base.m_6630_(part);
            if (isTop(level.m_8055_(at), part)) {
                // Flag 3 updates neighbours and sends the change to clients.
                if (part < SignStack.cells(keep)) level.m_7731_(at, top(part, keep), 3);
                else level.m_7471_(at, false);
            }
        }
    }

    /**
     * Trim the boards to the top blocks actually present: the first cell
     * above the base without its top block limits the column.
     */
    static void settle(ServerLevel level, BlockPos base) {
        if (!(level.m_7702_(base) instanceof TrailSignBlockEntity sign)) {
            return;
        }
        int cells = SignStack.cells(sign.boards().size());
        // Cell 0 is the base itself, so the scan starts at the first cell above it.
        int firstMissing = 1;
        while (firstMissing < cells && isTop(level.m_8055_(base.m_6630_(firstMissing)), firstMissing)) firstMissing++;
        // The boards are cut to what the present cells hold: with cell 2 missing, firstMissing is
        // 2 and 3 boards are kept.
        if (firstMissing < cells) shorten(level, base, 2 * firstMissing - 1, true);
    }

    /** Whether this top block is still needed by the boards of its post. */
    static boolean wanted(BlockGetter level, BlockPos pos, BlockState state) {
        Optional<BlockPos> base = base(level, pos, state);
        return base.isPresent()
                && level.m_7702_(base.get()) instanceof TrailSignBlockEntity sign
                && SignStack.cells(sign.boards().size()) > state.m_61143_(TrailSignTopBlock.PART);
    }

    /** Whether the replacing state is a block being moved by a piston. */
    static boolean moving(BlockState next) {
        return next.m_60713_(Blocks.f_50375_);
    }

    /**
     * Drop every board above the first and remove the top blocks of the
     * column.
     */
    static void collapse(Level level, BlockPos base, TrailSignBlockEntity sign) {
        // Board 0 is skipped; only the boards above it drop here.
        for (int board = 1; board < sign.boards().size(); board++) {
            giveBack(level, base, board);
        }
        for (int part = SignStack.cells(SignStack.MAX_BOARDS) - 1; part > 0; part--) {
            if (isTop(level.m_8055_(base.m_6630_(part)), part)) {
                level.m_7471_(base.m_6630_(part), false);
            }
        }
    }

    /**
     * Breaking a block of a post with two or more boards only takes off the
     * top board; returns whether it did.
     */
    static boolean broken(BlockState state, Level level, BlockPos pos, Player player) {
        Optional<BlockPos> base = base(level, pos, state);
        if (base.isEmpty()
                || !(level.m_7702_(base.get()) instanceof TrailSignBlockEntity sign)
                || sign.boards().size() < 2) {
            return false;
        }

        if (level instanceof ServerLevel server) {
            // No item drops for a player in creative.
            takeTop(server, base.get(), !player.m_150110_().f_35937_);
            // The block is not broken, so the break effect is played by hand.
            server.m_46796_(2001, pos, Block.m_49956_(state));
        }
        // True on the client as well, where nothing is taken.
        return true;
    }

    /** A stack top for this cell — matching only top blocks. */
    private static boolean isTop(BlockState state, int cell) {
        // Matches the cell number too, so a top block of another part is not treated as this
        // cell's.
        return state.m_60734_() == SignRegistry.TOP.get()
                && state.m_61143_(TrailSignTopBlock.PART) == cell;
    }

    /** Drops one sign item at the height of the given board. */
    private static void giveBack(Level level, BlockPos base, int board) {
        // Bottom height in pixels, divided down to whole blocks: a bottom of 20 drops one block
        // above the base.
        Block.m_49840_(level, base.m_6630_(SignStack.bottom(board) / 16),
                new ItemStack(SignRegistry.ITEM.get()));
    }

    /**
     * The height in pixels the player points at on the post: a hit on a top
     * or bottom face gives its own height, a side hit is worked out along
     * the view ray.
     */
    private static double pointedAt(Player player, BlockPos base, BlockHitResult hit) {
        Vec3 origin = Vec3.m_82539_(base);
        Vec3 point = hit.m_82450_().m_82546_(origin);
        // On a top or bottom face, the hit height above the base is used directly; 1.5 blocks up
        // gives 24 pixels.
        if (hit.m_82434_().m_122434_().m_122478_()) return point.f_82480_ * 16.0;
        // For a side hit, the eye and hit point, both relative to the base, fix the ray along
        // which the height is worked out.
        Vec3 eye = player.m_146892_().m_82546_(origin);
        return SignStack.aimed(eye.f_82479_, eye.f_82480_, eye.f_82481_, point.f_82479_, point.f_82480_, point.f_82481_);
    }

    /**
     * Hang one blank board on top of the post's stack, turned toward the
     * player, and open it for editing. Fails when the player may not build,
     * the stack is full or there is no room for its top block.
     */
    public static boolean add(ServerPlayer player, BlockPos base, ItemStack held) {
        Level level = player.m_9236_();
        // Spectators and players who may not build cannot add boards.
        if (player.m_5833_() || !player.m_36326_()) {
            return false;
        }
        if (!(level.m_7702_(base) instanceof TrailSignBlockEntity sign)) {
            return false;
        }

        int boards = sign.boards().size();
        // A post holds at most four boards.
        if (boards >= SignStack.MAX_BOARDS) {
            player.m_5661_(Component.m_237115_("message.sytalio.sign.full"), true);
            return false;
        }

        // The cell of the new top block must be free or already a top block.
        int part = SignStack.cells(boards + 1) - 1;
        BlockPos cell = base.m_6630_(part);
        BlockState there = level.m_8055_(cell);
        // Cell 0 is the base and needs no room; a higher cell must be inside the build height and
        // replaceable, unless a top block is already there.
        if (part > 0 && there.m_60734_() != SignRegistry.TOP.get()
                && (level.m_151570_(cell) || !there.m_247087_())) {
            player.m_5661_(Component.m_237115_("message.sytalio.sign.no_room"), true);
            return false;
        }

        // The board's turn relative to the post, from the player's heading.
        int facing = RotationSegment.m_246374_(player.m_146908_() + 180.0F);
        // Stored relative to the post's own rotation, so it can be negative.
        int rotation = facing - level.m_8055_(base).m_61143_(TrailSignBlock.ROTATION);
        sign.add(SignBoard.blank(rotation, player.m_20148_()));

        // The base cell takes no top block.
        if (part > 0) level.m_7731_(cell, top(part, boards + 1), 3);
        // Creative players keep the item.
        if (!player.m_150110_().f_35937_) held.m_41774_(1);

        level.m_5594_(null, cell, SoundType.f_56736_.m_56777_(), SoundSource.BLOCKS, 1.0F, 1.0F);

        // The old count is the index of the board just added.
        TrailSigns.open(player, base, boards);
        return true;
    }
}
