// Stand-in for Minecraft's StandingAndWallBlockItem: places its standing block when the player looks along the attaching direction, otherwise its wall block against the side.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StandingAndWallBlockItem extends BlockItem {
    private final Block wallBlock;
    private final Direction attachment;

    public StandingAndWallBlockItem(Block standing, Block wall, Item.Properties properties, Direction attachment) {
        super(standing, properties);
        this.wallBlock = wall;
        this.attachment = attachment;
        Item.placesBlock(wall, this);
    }

    /**
     * Tries the directions nearest the player's look first: the attaching direction gives the
     * standing block, any side the wall block, the direction away from the attachment nothing. The
     * first that can stand at the spot is placed.
     */
    @Nullable
    @Override
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState wall = wallBlock.m_5573_(context);
        for (Direction direction : context.m_6232_()) {
            if (direction == attachment.m_122424_()) continue;
            BlockState state = direction == attachment ? m_40614_().m_5573_(context) : wall;
            if (state != null && m_40610_(context, state)) return state;
        }
        return null;
    }
}
