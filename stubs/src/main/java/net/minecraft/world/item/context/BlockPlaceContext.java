// Stand-in for Minecraft's BlockPlaceContext: a use-on that places a block, either in place of the clicked block (when that block gives way) or next to the clicked face.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        this(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
    }

    protected BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack,
                                BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.relativePos = hit.m_82425_().m_121945_(hit.m_82434_());
        BlockState clicked = level.m_8055_(hit.m_82425_());
        this.replaceClicked = clicked.m_60734_().m_6864_(clicked, this);
    }

    /** Where the block goes: the clicked block if it gives way, otherwise the block beside the face. */
    @Override
    public BlockPos m_8083_() {
        return replaceClicked ? super.m_8083_() : relativePos;
    }

    /** Whether the block goes in place of the clicked block. */
    public boolean m_7058_() {
        return replaceClicked;
    }

    /** Whether the block can go at {@link #m_8083_()}: that spot gives way. */
    public boolean m_7059_() {
        if (replaceClicked) return true;
        BlockState there = m_43725_().m_8055_(m_8083_());
        return there.m_60734_().m_6864_(there, this);
    }

    /**
     * The six directions, nearest to the player's look first. When placing beside a face, the
     * direction into the clicked block comes first, so the block attaches to what was clicked.
     */
    public Direction[] m_6232_() {
        double[] look = look();
        Direction[] order = Direction.values().clone();
        Arrays.sort(order, Comparator.comparingDouble((Direction d) -> -(d.m_122436_().m_123341_() * look[0]
                + d.m_122436_().m_123342_() * look[1] + d.m_122436_().m_123343_() * look[2])));
        if (replaceClicked) return order;
        Direction into = m_43719_().m_122424_();
        Direction[] result = new Direction[order.length];
        result[0] = into;
        int next = 1;
        for (Direction d : order) {
            if (d != into) result[next++] = d;
        }
        return result;
    }

    /** The unit vector the player looks along; into the clicked face without a player. */
    private double[] look() {
        Player player = m_43723_();
        if (player == null) {
            Direction into = m_43719_().m_122424_();
            return new double[] {into.m_122436_().m_123341_(), into.m_122436_().m_123342_(),
                    into.m_122436_().m_123343_()};
        }
        double yaw = Math.toRadians(player.m_146908_());
        double pitch = Math.toRadians(player.m_146909_());
        return new double[] {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
    }
}
