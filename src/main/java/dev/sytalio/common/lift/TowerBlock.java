package dev.sytalio.common.lift;

import dev.sytalio.common.Permissions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;

/** One tower of a lift; its height is kept on {@link TowerBlockEntity}. */
public final class TowerBlock extends LiftPartBlock implements EntityBlock {
    public TowerBlock() {
        super(Shapes.m_83110_(
                m_49796_(2.0, 0.0, 2.0, 14.0, 4.0, 14.0),   // footing
                m_49796_(5.0, 4.0, 5.0, 11.0, 16.0, 11.0)   // the mast
        ));
    }

    /**
     * Click with an empty main hand to raise the tower by one, or sneak-click to lower it
     * by one. The result is shown above the hotbar.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Anything held, or an off-hand click, passes, so the held item's own use still happens.
        // The linking tool is one example.
        if (hand != InteractionHand.MAIN_HAND || !player.m_21205_().m_41619_()) {
            return InteractionResult.PASS;
        }
        // The permission is checked before anything changes. Refused players get FAIL.
        if (player instanceof ServerPlayer denied && Permissions.refuses(denied, Permissions.LIFT_BUILD)) {
            return InteractionResult.FAIL;
        }

        if (level instanceof ServerLevel server && player instanceof ServerPlayer builder
                && level.m_7702_(pos) instanceof TowerBlockEntity tower) {
            // Not clamped here. Sneaking at MIN asks for 3.
            int height = tower.height() + (player.m_6144_() ? -1 : 1);
            // True sends the message above the hotbar rather than to chat.
            player.m_5661_(LiftLinking.resize(server, builder, tower, height), true);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TowerBlockEntity(pos, state);
    }
}
