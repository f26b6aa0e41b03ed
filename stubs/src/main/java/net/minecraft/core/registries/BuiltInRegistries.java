// Stand-in for Minecraft's BuiltInRegistries: the registries of blocks, items, fluids, entity and
// block entity types, which Forge's registries also read and write.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public class BuiltInRegistries {
    /** The registries themselves, by the id of their key. */
    public static final Registry<Registry<?>> f_257047_ =
            new Registry<>(ResourceKey.m_135788_(new ResourceLocation("minecraft", "root")), null);

    /** Blocks; unknown ids answer minecraft:air. */
    public static final Registry<Block> f_256975_ = add(Registries.f_256747_, "air");
    /** Items; unknown ids answer minecraft:air. */
    public static final Registry<Item> f_257033_ = add(Registries.f_256913_, "air");
    /** Fluids; unknown ids answer minecraft:empty. */
    public static final Registry<Fluid> f_257020_ = add(Registries.f_256808_, "empty");
    /**
     * Unknown ids give null in this stub; Minecraft's entity type registry answers minecraft:pig
     * for them.
     */
    public static final Registry<EntityType<?>> f_256780_ = add(Registries.f_256939_, null);
    public static final Registry<BlockEntityType<?>> f_257049_ = add(Registries.f_256922_, null);

    private static <T> Registry<T> add(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null : new ResourceLocation("minecraft", defaultPath));
        f_257047_.register(key.m_135782_(), registry);
        return registry;
    }
}
