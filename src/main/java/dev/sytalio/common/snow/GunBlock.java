/*
 * Holds the block behaviour the fan and the fixed snow gun share, typed by their block entity E.
 * The facing comes from the placement context and the owner is set on placement. A use first
 * checks MachinePermissions, then tries a bucket through AbstractGunBlockEntity.useBucket, and
 * opens the machine screen only when no bucket was used. Each subclass passes in its registered
 * entity type and its server ticker. The ticker method hands the client tick or that server tick
 * only to the matching type.
 */
package dev.sytalio.common.snow;

import dev.sytalio.common.machine.MachinePermissions;
import dev.sytalio.common.machine.MachineScreens;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * What the fan and the fixed gun share as blocks: a facing from the placer, the placer as owner,
 * a water bucket filling the tank, the machine screen for any other use, and the tickers.
 */
abstract class GunBlock<E extends AbstractGunBlockEntity> extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Kept as a Supplier and only called when a ticker is asked for, so building the block never
     * reads the registered type.
     */
    private final Supplier<BlockEntityType<E>> type;
    private final BlockEntityTicker<E> serverTick;

    GunBlock(Supplier<BlockEntityType<E>> type, BlockEntityTicker<E> serverTick) {
        super(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.f_56743_).m_60955_());
        this.type = type;
        this.serverTick = serverTick;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The state definition must contain f_54117_, or m_5573_ could not set the facing on the
        // default state.
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The machine faces the way its placer looks, so it blows away from them.
        return m_49966_().m_61124_(f_54117_, context.m_8125_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // This runs only where f_46443_ is false and only for a Player placer. Unlike the
        // compressor, setOwner is given the whole Player here.
        if (!level.f_46443_ && placer instanceof Player player && level.m_7702_(pos) instanceof AbstractGunBlockEntity gun) {
            gun.setOwner(player);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                   InteractionHand hand, BlockHitResult hit) {
        // With no gun entity at pos, the use is passed on and nothing else is tried.
        if (!(level.m_7702_(pos) instanceof AbstractGunBlockEntity gun)) return InteractionResult.PASS;
        // A refused player has been told so and keeps what they hold.
        if (player instanceof ServerPlayer server && MachinePermissions.refusesFill(server, player.m_21120_(hand), gun.owner())) {
            return InteractionResult.m_19078_(false);
        }
        // The permission check runs only for a ServerPlayer, so on the client useBucket is tried
        // directly. The screen opens only for a server player when no bucket was used.
        if (!AbstractGunBlockEntity.useBucket(level, player, hand, gun) && player instanceof ServerPlayer server) {
            MachineScreens.open(server, pos);
        }
        // This is reached after a bucket or after the screen, and the result again depends only on
        // f_46443_.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> given) {
        // The type is compared by identity with the registered one, and any other type gets no
        // ticker.
        if (given != type.get()) return null;
        BlockEntityTicker<E> ticker = level.f_46443_ ? AbstractGunBlockEntity::clientTick : serverTick;
        // The unchecked cast holds because given was just found to be the same object as
        // type.get(), so T is E.
        return (BlockEntityTicker<T>) ticker;
    }
}
