// Stand-in for Forge's Tags: the shared "forge:" tags the mod reads, with the vanilla entries Forge puts in them.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public class Tags {
    public static class Items {
        /** forge:ingots/iron, holding minecraft:iron_ingot. */
        public static final TagKey<Item> INGOTS_IRON = tag("ingots/iron").add("minecraft:iron_ingot");

        private static TagKey<Item> tag(String name) {
            return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", name));
        }
    }
}
