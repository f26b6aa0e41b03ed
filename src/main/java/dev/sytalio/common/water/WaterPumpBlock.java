/*
 * Makes the pump block, which carries a WaterPumpBlockEntity. The block creates that entity and
 * gives it WaterPumpBlockEntity.serverTick as its tick, on the server only. Once the block is
 * placed it records the placing player as owner. A use hands the clicked position to
 * MachineScreens. The client gets no ticker, so all of the pump's work runs on the server.
 */
package dev.sytalio.common.water;

import dev.sytalio.common.machine.MachineScreens;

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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The water pump's block: the placer owns it, and using it opens the machine screen. */
public final class WaterPumpBlock extends BaseEntityBlock {

    public WaterPumpBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.f_56743_));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock draws nothing by default, so without MODEL the pump's block model would
        // not be drawn.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new WaterPumpBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker helper also returns null when the type asked for is not the registered pump
        // entity type, so only a real pump entity gets serverTick.
        return level.f_46443_ ? null : m_152132_(type, WaterRegistry.PUMP_ENTITY.get(), WaterPumpBlockEntity::serverTick);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The owner is set only on the server, only for a player placer, and only when the entity
        // at the position is a pump. It is the player's game profile. Any other placer sets no
        // owner here.
        if (!level.f_46443_ && placer instanceof Player player && level.m_7702_(pos) instanceof WaterPumpBlockEntity pump)
            pump.setOwner(player.m_36316_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Only the server has a ServerPlayer, so the screen is opened once, from the server side,
        // and the client's call does nothing here.
        if (player instanceof ServerPlayer server) MachineScreens.open(server, pos);
        // With the client flag passed, both sides report the use as handled.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
