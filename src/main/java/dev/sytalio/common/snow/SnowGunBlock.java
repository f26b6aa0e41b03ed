/*
 * Connects the fixed gun's block to its entity. The registered GUN_ENTITY type and
 * SnowGunBlockEntity.serverTick go to GunBlock, and each placed block creates a new
 * SnowGunBlockEntity.
 */
package dev.sytalio.common.snow;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The fixed gun's block. */
public final class SnowGunBlock extends GunBlock<SnowGunBlockEntity> {

    public SnowGunBlock() {
        super(GunRegistry.GUN_ENTITY, SnowGunBlockEntity::serverTick);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SnowGunBlockEntity(pos, state);
    }
}
