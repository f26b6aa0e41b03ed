/*
 * A lift control block shaped as a thin centred post with a wider housing on top, which opens the
 * lift controls for the clicking player at its position.
 */
package dev.sytalio.common.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;

public final class ControlBoxBlock extends LiftPartBlock {

    public ControlBoxBlock() {
        super(Shapes.m_83110_(Block.m_49796_(6, 0, 6, 10, 6, 10),
                Block.m_49796_(2, 6, 4, 14, 16, 12)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                   InteractionHand hand, BlockHitResult hit) {
        // Only the server-side player opens the controls, while both sides still return the
        // success result that matches their side.
        if (player instanceof ServerPlayer server) LiftControls.open(server, pos);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
