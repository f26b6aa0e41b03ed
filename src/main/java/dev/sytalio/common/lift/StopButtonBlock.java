/*
 * A lift part shaped as a button on a post that hands a player's press to LiftControls; the
 * PRESSED state is added to the block's state definition and starts false.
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;

/** The lift's stop button. A press is handed to {@link LiftControls}; {@link #PRESSED} holds its state. */
public final class StopButtonBlock extends LiftPartBlock {
    /**
     * Declared here but never set by this class; presses only reach LiftControls.
     */
    public static final BooleanProperty PRESSED = BooleanProperty.m_61465_("pressed");

    public StopButtonBlock() {
        super(Shapes.m_83110_(
                m_49796_(6.0, 0.0, 6.0, 10.0, 10.0, 10.0),   // the post it is on
                m_49796_(4.0, 10.0, 4.0, 12.0, 14.0, 12.0)   // the button itself
        ));
        // The default state must carry PRESSED, so it is set only after createBlockStateDefinition
        // has registered the property.
        m_49959_(f_49792_.m_61090_().m_61124_(PRESSED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(PRESSED);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only a server player reaches LiftControls; a client click gets a result and nothing
        // more.
        if (player instanceof ServerPlayer server) {
            LiftControls.pressStop(server, pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
