// Stand-in for Minecraft's CreativeModeTabs: the keys of the vanilla creative tabs the mod names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "creative_mode_tab"));

    /** The tools and utilities tab. */
    public static final ResourceKey<CreativeModeTab> f_256869_ =
            ResourceKey.m_135785_(REGISTRY, new ResourceLocation("minecraft", "tools_and_utilities"));
}
