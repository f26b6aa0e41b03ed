/*
 * Keeps a tower's height on its block entity, clamped to 4 through 24, and saves it under
 * "Height". Changing the height marks the entity changed and sends a block update, so the client
 * gets the new height through the update tag and packet built from the same save data.
 */
package dev.sytalio.common.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** A tower's height, kept between {@link #MIN} and {@link #MAX} and synced to clients. */
public final class TowerBlockEntity extends BlockEntity {
    public static final int MIN = 4;
    public static final int MAX = 24;
    public static final int DEFAULT = 8;

    private int height = DEFAULT;

    public TowerBlockEntity(BlockPos pos, BlockState state) {
        super(LiftRegistry.TOWER_ENTITY.get(), pos, state);
    }

    public int height() {
        return height;
    }

    /** Clamps the height, saves it and sends it to clients. */
    public void setHeight(int wanted) {
        // Clamping: 25 becomes 24, 3 becomes 4, 10 stays 10.
        height = Mth.m_14045_(wanted, MIN, MAX);
        m_6596_();
        if (f_58857_ != null) {
            // Flag 2 sends the update to clients without updating neighbours; the unchanged state
            // is passed twice only to trigger that send.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A tag without Height leaves the height at DEFAULT, 8; a stored value out of range is
        // clamped as in setHeight.
        if (tag.m_128441_("Height")) {
            height = Mth.m_14045_(tag.m_128451_("Height"), MIN, MAX);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Height", height);
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full save data, so Height reaches clients when the chunk loads.
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Covers the tower drawn above the block. */
    public AABB getRenderBoundingBox() {
        // The box is widened by 2 on x and z, then grows upward with the height, so a taller tower
        // is not culled.
        return new AABB(f_58858_).m_82377_(2.0, 0.0, 2.0).m_82363_(0.0, height + 1, 0.0);
    }
}
