// Stand-in for Minecraft's Item: a kind of item with its stack size and durability, and the hooks (use, use on a block, tooltip, bar, repair) that subclasses override.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Item implements ItemLike {
    /** How far a player reaches when an item looks for the block in front of them. */
    private static final double REACH = 5.0;

    /** The item that places each block, filled in as block items are made. */
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final boolean canRepair;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.canRepair = properties.canRepair;
    }

    /** The item that places the block, or air when none does. */
    public static Item m_41439_(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.f_41852_);
    }

    static void placesBlock(Block block, Item item) {
        BY_BLOCK.put(block, item);
    }

    /** An item stands for itself. */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** How many fit in one stack. */
    public int m_41459_() {
        return maxStackSize;
    }

    /** The durability; 0 for an item that does not wear. */
    public int m_41462_() {
        return maxDamage;
    }

    /** Whether the item wears (has a durability). */
    public boolean m_41465_() {
        return maxDamage > 0;
    }

    /** Forge: whether the anvil and crafting grid may repair it the ordinary way. */
    public boolean isRepairable(ItemStack stack) {
        return canRepair && m_41465_();
    }

    // --- hooks for subclasses ---

    /** Using the item in the air. By default nothing happens. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Minecraft's default first starts eating an edible item; no item in this stub is edible,
        // so this passes the held stack back.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** Using the item on a block. By default nothing happens. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Whether {@code material} repairs {@code tool} at an anvil. */
    public boolean m_6832_(ItemStack tool, ItemStack material) {
        return false;
    }

    /** Adds the item's lines to its tooltip. */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
    }

    /** Whether the item bar shows: by default when the stack is damaged. */
    public boolean m_142522_(ItemStack stack) {
        return stack.m_41768_();
    }

    /** The item bar's length, 0 to 13: by default the durability left. */
    public int m_142158_(ItemStack stack) {
        return Math.round(13.0F - stack.m_41773_() * 13.0F / stack.m_41776_());
    }

    /** The item bar's colour as 0xRRGGBB: by default from green (whole) through yellow to red (worn). */
    public int m_142159_(ItemStack stack) {
        float left = Math.max(0.0F, (stack.m_41776_() - (float) stack.m_41773_()) / stack.m_41776_());
        float red = Math.min(1.0F, 2.0F - 2.0F * left);
        float green = Math.min(1.0F, 2.0F * left);
        return Math.round(red * 255) << 16 | Math.round(green * 255) << 8;
    }

    /** Whether a player holding this item may break the block. */
    public boolean m_6777_(BlockState state, Level level, BlockPos pos, Player player) {
        return true;
    }

    /** Forge: whether the stack is the tool the block needs to drop anything; no plain item is. */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return false;
    }

    // --- names ---

    /** The translation key, "item.namespace.path" from the item's registry id. */
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
            // An unregistered item gets this key only in this stub; Minecraft's item registry
            // gives air's id for an item it does not know.
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }

    /** The name a stack of this item shows when it has no custom name. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5524_());
    }

    /**
     * The block the player looks at within reach, stopping at fluids as {@code fluid} says; a miss
     * when there is none.
     */
    protected static BlockHitResult m_41435_(Level level, Player player, ClipContext.Fluid fluid) {
        Vec3 eye = player.m_146892_();
        float yaw = player.m_146908_() * ((float) Math.PI / 180.0F);
        float pitch = player.m_146909_() * ((float) Math.PI / 180.0F);
        double horizontal = Math.cos(pitch);
        Vec3 look = new Vec3(-Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
        Vec3 end = eye.m_82549_(look.m_82490_(REACH));
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, player));
    }

    @Override
    public String toString() {
        // Minecraft's item prints the path of its registry id here, not the translation key.
        return m_5524_();
    }

    /** The settings an item is made with. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        boolean canRepair = true;

        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            maxStackSize = size;
            return this;
        }

        /** Gives the item a durability; such an item does not stack. */
        public Properties m_41503_(int durability) {
            maxDamage = durability;
            maxStackSize = 1;
            return this;
        }

        /** Forge: keeps the anvil and crafting grid from repairing the item the ordinary way. */
        public Properties setNoRepair() {
            canRepair = false;
            return this;
        }
    }
}
