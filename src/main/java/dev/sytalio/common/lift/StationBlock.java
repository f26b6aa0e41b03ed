/*
 * A full-cube lift part whose block entity holds the station's energy.
 */
package dev.sytalio.common.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

/** A lift station: a full block holding a {@link StationBlockEntity}. */
public final class StationBlock extends LiftPartBlock implements EntityBlock {
    public StationBlock() {
        super(Shapes.m_83144_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed station gets its own block entity, with its own energy store that starts
        // empty.
        return new StationBlockEntity(pos, state);
    }
}
