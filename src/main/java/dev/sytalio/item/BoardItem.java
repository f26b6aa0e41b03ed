package dev.sytalio.item;

import dev.sytalio.common.SkiData;
import dev.sytalio.ski.Gear;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.Tags;

/**
 * A piece of ski gear, such as a snowboard, that the player clips on and takes
 * off by using it.
 */
public class BoardItem extends Item {

    public static final int DURABILITY = 500;

    private final Gear gear;

    public BoardItem(Gear gear, Properties properties) {
        super(properties);
        this.gear = gear;
    }

    public Gear gear() {return gear;}

    /**
     * The design stored on this item, or empty if it has none.
     */
    public static String design(ItemStack stack) {
        // NBT can hold whatever a command put there, so an overlong design
        // counts as none.
        String design = stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_("Design");
        // For example, a design of 65 characters reads as "".
        return design.length() > SkiData.MAX_DESIGN_LENGTH ? "" : design;
    }

    /**
     * Whether this item is set to the goofy stance.
     */
    public static boolean goofy(ItemStack stack) {
        // A stack with no tag reads as regular.
        return stack.m_41783_() != null && stack.m_41783_().m_128471_("Goofy");
    }

    /**
     * Whether this item has at most one point of durability left, in which case
     * it will not clip on.
     */
    public static boolean wornOut(ItemStack stack) {
        // Items that cannot be damaged are never worn out. With 500 durability, a board at damage
        // 499 is worn out.
        return stack.m_41763_() && stack.m_41773_() >= stack.m_41776_() - 1;
    }

    @Override
    public boolean m_6832_(ItemStack tool, ItemStack material) {
        return material.m_204117_(Tags.Items.INGOTS_IRON);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> lines, TooltipFlag flag) {

        lines.add(Component.m_237115_("tooltip.sytalio.use").m_130940_(ChatFormatting.GRAY));

        // Only a snowboard has a stance to switch.
        if (gear == Gear.SNOWBOARD)
            lines.add(Component.m_237115_("tooltip.sytalio.stance").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        if (player instanceof ServerPlayer serverPlayer) {
            // All handling happens on the server. The client only gets the result back.
            boolean wearingThis = SkiData.isWorn(serverPlayer, stack);

            // Sneak-using a snowboard switches its stance.
            if (gear == Gear.SNOWBOARD && player.m_36341_()) {
                // Sneaking with a snowboard never clips it on or takes it off; it only switches
                // the stance.
                switchStance(serverPlayer, stack, wearingThis);
            } else if (wearingThis) {
                SkiData.takeOff(serverPlayer);
            } else if (wornOut(stack)) {
                serverPlayer.m_5661_(
                        Component.m_237115_("message.sytalio.worn_out"), true);
            } else if (SkiData.clipOn(serverPlayer, stack)) {
                serverPlayer.m_5661_(
                        Component.m_237115_("message.sytalio.clipped_on"), true);
            }
        }

        // This reports success on the client and consumes the use on the server, whichever branch
        // ran.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * The stance is kept on the board rather than with the player, and is
     * applied again at once if the board is being worn.
     */
    private void switchStance(ServerPlayer player, ItemStack stack, boolean wearingThis) {
        boolean goofy = !goofy(stack);
        stack.m_41784_().m_128379_("Goofy", goofy);
        // Clipping the worn board on again makes the new stance apply at once.
        if (wearingThis) SkiData.clipOn(player, stack);

        player.m_5661_(Component.m_237115_(goofy
                ? "message.sytalio.stance.goofy"
                : "message.sytalio.stance.regular"), true);
    }
}
