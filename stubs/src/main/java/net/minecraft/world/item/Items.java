// Stand-in for Minecraft's Items: the vanilla items the mod names, as plain static instances in the item registry.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Items {
    /** Air: the item of an empty stack. */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** The snow layer item, which places snow. */
    public static final Item f_41979_ = register("snow", new BlockItem(Blocks.f_50125_, new Item.Properties()));
    /** The snow block item, which places a snow block. */
    public static final Item f_41981_ = register("snow_block", new BlockItem(Blocks.f_50127_, new Item.Properties()));
    public static final Item f_42446_ = register("bucket", new Item(new Item.Properties().m_41487_(16)));
    /**
     * Minecraft's water bucket leaves an empty bucket in the crafting grid; this stub gives it no
     * remainder.
     */
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    /** The torch, placed standing or against a wall. */
    public static final Item f_42000_ = register("torch",
            new StandingAndWallBlockItem(Blocks.f_50081_, Blocks.f_50082_, new Item.Properties(), Direction.DOWN));
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42452_ = register("snowball", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42384_ = register("iron_shovel", new Shovel(250));
    public static final Item f_42389_ = register("diamond_shovel", new Shovel(1561));

    static <T extends Item> T register(String name, T item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", name), item);
    }

    /** A shovel: the tool that makes the blocks tagged mineable/shovel drop. */
    private static final class Shovel extends Item {
        Shovel(int durability) {
            super(new Item.Properties().m_41503_(durability));
        }

        @Override
        public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
            // Only the tag counts here; Minecraft's shovel also checks its tier against the block.
            return state.m_204336_(BlockTags.f_144283_);
        }
    }
}
