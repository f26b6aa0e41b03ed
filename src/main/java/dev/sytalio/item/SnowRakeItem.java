/*
 * An iron-repairable tool with a thousand uses. Used on a block, it finds the snow that block
 * targets and rakes it for a server-side player, spending one use whenever the rake call reports
 * success.
 */
package dev.sytalio.item;

import dev.sytalio.common.Permissions;
import dev.sytalio.common.snow.Raking;
import dev.sytalio.common.snow.SnowStacks;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.Tags;

/**
 * A rake for working snow; sneaking rakes a wider area.
 */
public class SnowRakeItem extends Item {

    private static final int USES = 1000;

    public SnowRakeItem() {
        super(new Item.Properties().m_41503_(USES));
    }

    @Override
    public boolean m_6832_(ItemStack tool, ItemStack material) {
        return material.m_204117_(Tags.Items.INGOTS_IRON);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.sytalio.snow_rake").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos snow = SnowStacks.target(level, context.m_8083_());
        // A click that finds no snow passes, so other handlers for the clicked block still get
        // their turn.
        if (snow == null) return InteractionResult.PASS;

        if (context.m_43723_() instanceof ServerPlayer player) {
            if (Permissions.refuses(player, Permissions.RAKE)) return InteractionResult.FAIL;
            ItemStack rake = context.m_43722_();
            // Sneaking widens the area from 3 to 5. Durability is spent only when Raking.rake
            // returns true, and the callback passes along the hand that was holding the rake.
            if (Raking.rake(player, snow, player.m_36341_() ? 5 : 3, rake))
                rake.m_41622_(1, player, user -> user.m_21190_(context.m_43724_()));
        }

        // The result depends on whether the level is client-side, so both sides answer the click,
        // while only the server rakes.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
