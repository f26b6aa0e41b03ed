// Stand-in for Minecraft's UseOnContext: who used which stack, with which hand, on which block face and where.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    @Nullable
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hit;
    private final Level level;
    private final ItemStack stack;

    /** A player's click with the stack in the given hand. */
    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this(player.m_9236_(), player, hand, player.m_21120_(hand), hit);
    }

    protected UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack,
                           BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
        this.stack = stack;
        this.level = level;
    }

    protected final BlockHitResult m_43718_() {
        return hit;
    }

    /** The clicked block. */
    public BlockPos m_8083_() {
        return hit.m_82425_();
    }

    /** The clicked face. */
    public Direction m_43719_() {
        return hit.m_82434_();
    }

    public ItemStack m_43722_() {
        return stack;
    }

    @Nullable
    public Player m_43723_() {
        return player;
    }

    public InteractionHand m_43724_() {
        return hand;
    }

    public Level m_43725_() {
        return level;
    }

    /** The horizontal direction the player faces; north without a player. */
    public Direction m_8125_() {
        if (player == null) return Direction.NORTH;
        // Yaw 0 faces south, 90 west, 180 north, 270 east.
        return switch (Math.floorMod((int) Math.floor(player.m_146908_() / 90.0 + 0.5), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /** The player's yaw in degrees; 0 without a player. */
    public float m_7074_() {
        return player == null ? 0.0F : player.m_146908_();
    }
}
