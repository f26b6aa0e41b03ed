// Stand-in for Minecraft's FluidTags: the vanilla fluid tags the mod asks about.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = of("water");
    public static final TagKey<Fluid> f_13132_ = of("lava");

    private static TagKey<Fluid> of(String name) {
        return TagKey.m_203882_(Registries.f_256808_, new ResourceLocation("minecraft", name));
    }
}
