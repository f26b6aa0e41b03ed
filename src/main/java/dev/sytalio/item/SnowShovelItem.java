/*
 * Lets a player carry snow as a load counted in eighths, kept under the Snow tag of the shovel's
 * NBT. dig scoops snow from the position SnowStacks.target picks into the main-hand shovel, up to
 * CAPACITY. Using the shovel on a block dumps the load through Shovelling.dump at the spot
 * Shovelling.spot finds. Both paths write back only the amount actually moved, and spend one use
 * only when something moved. The item bar and tooltip show the load.
 */
package dev.sytalio.item;

import dev.sytalio.common.Permissions;
import dev.sytalio.common.snow.Shovelling;
import dev.sytalio.common.snow.SnowStacks;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;

/**
 * A shovel that scoops snow from one place, carries it, and dumps it in
 * another.
 */
public class SnowShovelItem extends Item {

    /** Counted in eighths of a block. */
    public static final int CAPACITY = 96;

    private static final int USES = 1000;

    private static final String LOAD = "Snow";

    public SnowShovelItem() {
        super(new Item.Properties().m_41503_(USES).setNoRepair());
    }

    public static int load(ItemStack shovel) {
        // Clamping keeps a hand-edited tag inside 0..CAPACITY, so a negative or oversized value
        // reads as 0 or 96. A shovel with no tag reads as empty.
        return shovel.m_41782_() ? Mth.m_14045_(shovel.m_41783_().m_128451_(LOAD), 0, CAPACITY) : 0;
    }

    public static void setLoad(ItemStack shovel, int eighths) {
        shovel.m_41784_().m_128405_(LOAD, eighths);
    }

    @Override
    public boolean m_6832_(ItemStack shovel, ItemStack material) {
        return material.m_204117_(Tags.Items.INGOTS_IRON);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return load(stack) > 0;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales the load to a 13-step bar with a floor of 1. For example, 48 eighths gives
        // round(13*48/96) = round(6.5) = 7, while 1 eighth gives round(0.135) = 0, which is raised
        // to 1.
        return Math.max(1, Math.round(13 * load(stack) / (float)CAPACITY));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0xBFE3FF;
    }

    @Override
    public void m_7373_(ItemStack shovel, @Nullable Level level,
                                List<Component> lines, TooltipFlag flag) {

        int eighths = load(shovel);
        // Shows the load in blocks without trailing zeros, so 12 eighths reads 1.5 and 16 reads 2.
        String blocks = BigDecimal.valueOf(eighths / 8.0).stripTrailingZeros().toPlainString();
        // The last point of durability is left out of the count, in line with BoardItem.wornOut,
        // which treats one point left as worn out.
        int uses = shovel.m_41776_() - 1;

        lines.add(Component.m_237115_("tooltip.sytalio.snow_shovel").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_("tooltip.sytalio.snow_shovel.load",
                        blocks, CAPACITY / 8).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237110_("tooltip.sytalio.snow_shovel.wear",
                        Math.max(0, uses - shovel.m_41773_()), uses).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Dumps the carried snow at the clicked spot, wearing the shovel if any
     * snow was moved.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        SnowStacks.Stack spot = Shovelling.spot(
                level, context.m_8083_(), context.m_43719_());
        if (spot == null) return InteractionResult.PASS;

        ItemStack shovel = context.m_43722_();
        int load = load(shovel);
        Player user = context.m_43723_();
        if (user != null && Permissions.refuses(user, Permissions.SHOVEL))
            return InteractionResult.FAIL;
        if (load == 0) {
            if (user instanceof ServerPlayer player)
                say(player, "message.sytalio.shovel.empty");
            return InteractionResult.PASS;
        }

        if (user instanceof ServerPlayer player) {
            // Wear is read before dumping. A worn-out shovel still dumps but takes no more damage,
            // so this path leaves it at its last point.
            boolean wornOut = BoardItem.wornOut(shovel);
            int moved = Shovelling.dump(player, spot, shovel, load);
            // Only the amount dump reports as moved leaves the load: with 40 eighths and 24 moved,
            // 16 stay.
            setLoad(shovel, load - moved);
            if (moved > 0 && !wornOut)
                shovel.m_41622_(1, player, u -> u.m_21190_(context.m_43724_()));
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Snow is never broken with the shovel; it is scooped up by dig instead.
     */
    @Override
    public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) {
        // Returns false for any snow state, so the shovel cannot break snow; every other block is
        // allowed.
        return !SnowStacks.isSnow(state);
    }

    /**
     * Scoops snow at the given spot into the shovel in the player's main hand,
     * as far as the shovel has room.
     */
    public static void dig(ServerPlayer player, BlockPos at) {

        ItemStack shovel = player.m_21205_();
        // Checks on the held item, the player, whether the spot is loaded and in reach with 1.5 of
        // slack, and the shovel permission end the call silently when any of them fails.
        if (!(shovel.m_41720_() instanceof SnowShovelItem)
                || player.m_5833_()
                || !player.m_6084_()
                || !player.m_9236_().m_46749_(at)
                || !player.canReach(at, 1.5)
                || Permissions.refuses(player, Permissions.SHOVEL)) return;

        BlockPos snow = SnowStacks.target(player.m_9236_(), at);
        if (snow == null) return;

        int load = load(shovel);
        if (BoardItem.wornOut(shovel)) {
            say(player, "message.sytalio.worn_out");
        } else if (load >= CAPACITY) {
            say(player, "message.sytalio.shovel.full");
        } else {
            // Asks for at most the room left, for example 96 - 80 = 16 eighths, and adds back only
            // what scoop reports as moved.
            int moved = Shovelling.scoop(player, snow, shovel, CAPACITY - load);
            setLoad(shovel, load + moved);
            if (moved > 0)
                shovel.m_41622_(1, player, u -> u.m_21190_(InteractionHand.MAIN_HAND));
        }
    }

    private static void say(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }
}
