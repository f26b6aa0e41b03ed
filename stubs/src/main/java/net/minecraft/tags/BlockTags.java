// Stand-in for Minecraft's BlockTags: the vanilla block tags the mod asks about.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only eight block tags, unlike Minecraft's BlockTags, which names every vanilla block tag.
 */
public class BlockTags {
    public static final TagKey<Block> f_13035_ = of("leaves");
    public static final TagKey<Block> f_13076_ = of("fire");
    public static final TagKey<Block> f_13087_ = of("campfires");
    public static final TagKey<Block> f_13106_ = of("logs");
    public static final TagKey<Block> f_144283_ = of("mineable/shovel");
    public static final TagKey<Block> f_184230_ = of("goats_spawnable_on");
    public static final TagKey<Block> f_184235_ = of("foxes_spawnable_on");
    public static final TagKey<Block> f_184236_ = of("wolves_spawnable_on");

    private static TagKey<Block> of(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name));
    }
}
