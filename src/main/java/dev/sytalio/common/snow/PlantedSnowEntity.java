/*
 * Keeps the covered plant's block state on both server and client. setPlant marks the entity
 * changed and sends a block update, and saving writes the state under "Plant". The client update
 * tag and packet reuse that same save, so loading on either side restores the plant. A missing key
 * reads back as air.
 */
package dev.sytalio.common.snow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Remembers which plant is being covered by the snow, saved with the block and sent to
 * clients.
 */
public final class PlantedSnowEntity extends BlockEntity {
    private static final String PLANT = "Plant";

    /**
     * Air stands for no remembered plant until setPlant or a load replaces it.
     */
    private BlockState plant = Blocks.f_50016_.m_49966_();

    public PlantedSnowEntity(BlockPos pos, BlockState state) {
        super(SnowRegistry.COVERED_ENTITY.get(), pos, state);
    }

    /**
     * The plant hidden here. Air when none is remembered.
     */
    public BlockState plant() {
        return plant;
    }

    public void setPlant(BlockState plant) {
        this.plant = plant;
        m_6596_();
        // The level is null before the entity is placed; flag 3 notifies neighbours and sends the
        // change to clients.
        if (f_58857_ != null) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full save without metadata, so clients receive the plant when the
        // chunk is sent.
        return m_187482_();
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        nbt.m_128365_(PLANT, NbtUtils.m_129202_(plant));
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // Without the key the plant resets to air, so an entity saved before any plant was set
        // loads empty rather than keeping a stale value.
        plant = nbt.m_128441_(PLANT)
                ? NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), nbt.m_128469_(PLANT))
                : Blocks.f_50016_.m_49966_();
        // Only the client asks for this block to be refreshed after new data arrives.
        if (f_58857_ != null && f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 8);
        }
    }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
