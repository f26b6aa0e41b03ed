package dev.sytalio.common.pipe;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Item for an air or a water hose. Placed on its own it lays a hose of its kind; used on a hose
 * that lacks its line, it adds that line to it.
 */
public final class HoseItem extends BlockItem {

    /** True for a water hose, false for an air hose. */
    private final boolean water;

    public HoseItem(Block block, Item.Properties properties, boolean water) {
        super(block, properties);
        this.water = water;
    }

    @Nullable
    @Override
    protected BlockState m_5965_(BlockPlaceContext context) {
        // Each item places a hose with exactly one line, its own.
        BlockState state = m_40614_().m_49966_()
                .m_61124_(HoseBlock.AIR, !water)
                .m_61124_(HoseBlock.WATER, water);
        state = HoseBlock.connect(context.m_43725_(), context.m_8083_(), state);
        // When m_40610_ rejects the state, null is returned and nothing is placed.
        return m_40610_(context, state) ? state : null;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState at = level.m_8055_(pos);
        BooleanProperty line = water ? HoseBlock.WATER : HoseBlock.AIR;

        // used on a hose without this line: add the line to it
        if (at.m_60713_(m_40614_()) && !at.m_61143_(line)) {
            // The block change, sound and item use happen only when f_46443_ is false.
            if (!level.f_46443_) {
                level.m_7731_(pos, HoseBlock.connect(level, pos,
                        at.m_61124_(line, true)), 3);
                level.m_5594_(null, pos, SoundEvents.f_12642_, SoundSource.BLOCKS, 1.0F, 1.0F);
                // A null player always uses up one item. Otherwise the item is kept when
                // m_150110_().f_35937_ holds.
                if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) {
                    context.m_43722_().m_41774_(1);
                }
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return super.m_6225_(context);
    }
}
