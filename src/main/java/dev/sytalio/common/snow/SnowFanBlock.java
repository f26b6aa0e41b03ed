/*
 * Connects the fan's block to its entity. The registered FAN_ENTITY type and
 * SnowFanBlockEntity.serverTick go to GunBlock, and each placed block creates a new
 * SnowFanBlockEntity.
 */
package dev.sytalio.common.snow;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The fan gun's block. */
public final class SnowFanBlock extends GunBlock<SnowFanBlockEntity> {

    public SnowFanBlock() {
        super(GunRegistry.FAN_ENTITY, SnowFanBlockEntity::serverTick);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SnowFanBlockEntity(pos, state);
    }
}
