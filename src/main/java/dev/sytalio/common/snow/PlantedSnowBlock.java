/*
 * Marks a snow block that hides a plant, holding the plant in a PlantedSnowEntity. When the block
 * is removed on the server, the remembered plant is read first. If the snow turns to air, the
 * plant is given back. Otherwise the memory is carried to whatever replaces the snow.
 */
package dev.sytalio.common.snow;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A snow block that is covering a loose plant.
 */
public class PlantedSnowBlock extends SlopeSnowBlock implements EntityBlock {
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PlantedSnowEntity(pos, state);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        BlockState memory = !moving && !level.f_46443_ ? PlantCover.plantUnder(level, pos) : null;
        super.m_6810_(state, level, pos, newState, moving);
        // Becoming air means the snow is gone entirely, so the plant returns at this position. A
        // new non-air state, such as other snow, gets the memory through carry instead.
        if (memory != null && newState.m_60795_()) {
            PlantCover.giveBack(level, pos, memory);
        } else {
            PlantCover.carry(level, pos, memory, newState);
        }
    }
}
