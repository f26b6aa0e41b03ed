// Stand-in for Minecraft's BlockItem: an item that places its block where it is used.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        Item.placesBlock(block, this);
    }

    public Block m_40614_() {
        return block;
    }

    /** Using it on a block places the block there or beside the clicked face. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /**
     * Places the block: checks the spot gives way, asks for the state to place, sets it, tells the
     * block who placed it and uses up one item (not in creative). On the server the placement is
     * then reported as Forge's EntityPlaceEvent; a cancelled event puts back the replaced block
     * and the item.
     */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockState state = m_5965_(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockSnapshot replaced = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;

        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        int count = stack.m_41613_();
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(state.m_60734_())) {
            // Unlike Minecraft, no block-entity or state tag is copied from the stack here, and no
            // place sound follows.
            placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        }
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        if (!level.f_46443_) {
            BlockState against = level.m_8055_(pos.m_121945_(context.m_43719_().m_122424_()));
            if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(replaced, against, player))) {
                level.m_7731_(pos, replaced.getReplacedBlock(), 3);
                stack.m_41764_(count);
                return InteractionResult.FAIL;
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** The state to place: the block's own choice, if it can stand there; null places nothing. */
    @Nullable
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = m_40614_().m_5573_(context);
        return state != null && m_40610_(context, state) ? state : null;
    }

    /** Whether the state can stand at the context's spot. */
    protected boolean m_40610_(BlockPlaceContext context, BlockState state) {
        // Only survival is tested here, unlike Minecraft, which also refuses a spot where an
        // entity blocks the state's collision shape.
        return state.m_60710_(context.m_43725_(), context.m_8083_());
    }

    /** A block item is named as its block. */
    @Override
    public String m_5524_() {
        return block.m_7705_();
    }
}
