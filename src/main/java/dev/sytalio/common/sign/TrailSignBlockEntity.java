package dev.sytalio.common.sign;

import dev.sytalio.common.snow.SnowWorld;
import dev.sytalio.sign.Rating;
import dev.sytalio.sign.SignBoard;
import dev.sytalio.sign.SignStack;
import dev.sytalio.sign.TrailArrow;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The contents of a trail sign stack: all boards are kept in the bottom
 * block's entity.
 */
public final class TrailSignBlockEntity extends BlockEntity {

    /**
     * The boards from the ground up; index 0 is the bottom board.
     */
    private final List<SignBoard> boards =
            new ArrayList<>(List.of(SignBoard.blank(0, null)));

    public TrailSignBlockEntity(BlockPos pos, BlockState state) {
        super(SignRegistry.ENTITY.get(), pos, state);
    }

    // A copy, so callers cannot change the stack.
    public List<SignBoard> boards() {
        return List.copyOf(boards);
    }

    public SignBoard board(int board) {
        // The index is not checked; an index outside the list throws. TrailSigns.has guards the
        // client-sent indexes.
        return boards.get(board);
    }

    // The bottom board's values.
    public Rating rating() {
        return boards.get(0).rating();
    }

    public TrailArrow arrow() {
        return boards.get(0).arrow();
    }

    public String name() {
        return boards.get(0).name();
    }

    /**
     * The board's heading in sixteenths of a turn: the block's rotation
     * plus the board's own turn.
     */
    public int heading(int board) {
        BlockState state = m_58900_();
        // States without ROTATION, such as the wall sign, count as 0.
        int rotation = state.m_61138_(TrailSignBlock.ROTATION)
                ? state.m_61143_(TrailSignBlock.ROTATION) : 0;

        // "& 15" wraps into 0 to 15, negative turns too. For example, 14 + 5 = 19 gives 3, and 0 +
        // -1 gives 15.
        return (rotation + boards.get(board).turn()) & 15;
    }

    /**
     * The owner of the bottom board, if any.
     */
    public Optional<UUID> owner() {
        // Only the bottom board. Each upper board has its own owner, which mayEdit checks.
        return Optional.ofNullable(boards.get(0).owner());
    }

    public void setOwner(UUID player) {
        SignBoard bottom = boards.get(0);
        // The board is replaced whole; rating, arrow, name and turn are kept.
        boards.set(0, new SignBoard(bottom.rating(), bottom.arrow(),
                bottom.name(), bottom.turn(), player));
        changed();
    }

    /**
     * Prints the bottom board.
     */
    public void set(Rating rating, TrailArrow arrow, String name) {
        set(0, rating, arrow, name);
    }

    public void set(int board, Rating rating, TrailArrow arrow, String name) {
        boards.set(board, boards.get(board).printed(rating, arrow, name));
        changed();
    }

    /**
     * Adds a board on top, up to four boards in all.
     */
    public void add(SignBoard board) {
        // A fifth board is dropped silently, and nothing is marked changed.
        if (boards.size() < SignStack.MAX_BOARDS) {
            boards.add(board);
            changed();
        }
    }

    /**
     * Removes and returns the top board. The bottom board is never
     * removed.
     */
    public SignBoard removeTop() {
        // The bottom board is never removed, so the list is never empty.
        if (boards.size() < 2) {
            throw new IllegalStateException("only the bottom board is left");
        }

        SignBoard top = boards.remove(boards.size() - 1);
        changed();

        return top;
    }

    private void changed() {
        m_6596_();
        if (f_58857_ != null) {
            // Sends the new contents to clients.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    /**
     * How far, in sixteenths of a block, the post reaches down to the
     * snow or block below it.
     */
    public float postDrop() {
        // There is no level yet, for example while the entity is being loaded.
        if (f_58857_ == null) {
            return 0F;
        }

        BlockPos below = f_58858_.m_7495_();
        BlockState under = f_58857_.m_8055_(below);

        if (SnowWorld.isSnow(under)) {
            double surface = SnowWorld.surfaceAt(f_58857_, below,
                    below.m_123341_() + 0.5, below.m_123343_() + 0.5);

            // The drop is held between 0 and 1 block. For example, a sign at y 64 over a snow
            // surface at 63.75 gives 0.25 × 16 = 4.
            return (float) Mth.m_14008_(f_58858_.m_123342_() - surface, 0.0, 1.0) * 16.0F;
        }

        VoxelShape shape = under.m_60808_(f_58857_, below);

        if (shape.m_83281_()) {
            return 0F;
        }

        // The gap between the top of the block below and this block.
        return (float) Math.max(0.0, 1.0 - shape.m_83297_(Direction.Axis.Y)) * 16.0F;
    }

    /**
     * Covers the block below and the two above, for the post and the
     * upper boards.
     */
    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_).m_82377_(0.5, 0.0, 0.5).m_82363_(0.0, -1.0, 0.0).m_82363_(0.0, 2.0, 0.0);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // The bottom board is always read. Its turn is not saved, so it is always 0 after loading.
        boards.clear();
        boards.add(readBoard(tag, 0));

        // The boards above the bottom one, capped at four boards in all.
        ListTag above = tag.m_128437_("Above", 10);

        for (Tag entry : above) {
            if (boards.size() < SignStack.MAX_BOARDS) {
                CompoundTag on = (CompoundTag) entry;

                boards.add(readBoard(on, on.m_128451_("Turn")));
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        writeBoard(tag, boards.get(0));

        ListTag above = new ListTag();

        for (SignBoard board : boards.subList(1, boards.size())) {
            CompoundTag on = new CompoundTag();

            writeBoard(on, board);
            on.m_128405_("Turn", board.turn());

            above.add(on);
        }

        // "Above" is left out when only the bottom board exists. On reading, the missing list
        // reads as empty.
        if (!above.isEmpty()) {
            tag.m_128365_("Above", above);
        }
    }

    private static SignBoard readBoard(CompoundTag tag, int turn) {
        return new SignBoard(Rating.byId(tag.m_128461_("Rating")),
                TrailArrow.byId(tag.m_128461_("Arrow")), tag.m_128461_("Name"), turn,
                tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null);
    }

    private static void writeBoard(CompoundTag tag, SignBoard board) {
        tag.m_128359_("Rating", board.rating().id());
        tag.m_128359_("Arrow", board.arrow().id());
        tag.m_128359_("Name", board.name());

        // The owner is written only when set; when absent it reads back as null.
        if (board.owner() != null) {
            tag.m_128362_("Owner", board.owner());
        }
    }

    @Override
    public CompoundTag m_5995_() {
        // The client receives the same fields that are saved, so it sees all boards.
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
