package dev.sytalio.common.sign;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The behaviour shared by the standing and wall trail signs: the block
 * entity, ownership on placement and the click handling.
 */
public abstract class AbstractTrailSignBlock extends BaseEntityBlock {

    /**
     * Hardness 1.0 and these settings match the top parts, so every block of a stack breaks and
     * behaves the same way.
     */
    AbstractTrailSignBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60918_(SoundType.f_56736_)
                .m_60978_(1.0F)
                .m_280606_()
                .m_60910_()
                .m_60955_());
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TrailSignBlockEntity(pos, state);
    }

    /**
     * The placing player owns the sign and gets the edit screen for its
     * bottom board.
     */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // Only a server player becomes owner. For any other placer, or with no trail sign entity
        // at pos, the bottom board stays unowned, and only operators may edit it.
        if (placer instanceof ServerPlayer player
                && level.m_7702_(pos) instanceof TrailSignBlockEntity sign) {
            sign.setOwner(player.m_20148_());
            // The owner must be set first: open checks ownership again, and it would refuse a
            // non-operator with "not yours".
            TrailSigns.open(player, pos, 0);
        }
    }

    /**
     * Right click is handled by the stack logic shared with the top blocks.
     */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The top blocks make the same call, so a click behaves the same on any block of the
        // stack.
        return TrailStacks.use(state, level, pos, player, hand, hit);
    }
}
