// Stand-in for Forge's ForgeRegistries: the registries the mod fills, stored in the game's BuiltInRegistries.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidType;

public class ForgeRegistries {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> BY_KEY = new LinkedHashMap<>();

    /**
     * Forge has many more registries here, but this stub holds only these seven.
     */
    public static final IForgeRegistry<Block> BLOCKS =
            add(Registries.f_256747_, BuiltInRegistries.f_256975_, "net.minecraft.world.level.block.Blocks");
    public static final IForgeRegistry<Fluid> FLUIDS =
            add(Registries.f_256808_, BuiltInRegistries.f_257020_, "net.minecraft.world.level.material.Fluids");
    public static final IForgeRegistry<Item> ITEMS =
            add(Registries.f_256913_, BuiltInRegistries.f_257033_, "net.minecraft.world.item.Items");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES =
            add(Registries.f_256939_, BuiltInRegistries.f_256780_, "net.minecraft.world.entity.EntityType");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = add(Registries.f_256922_,
            BuiltInRegistries.f_257049_, "net.minecraft.world.level.block.entity.BlockEntityType");
    /** Attributes; the stand-in's game has no registry of them, so this one is kept here. */
    public static final IForgeRegistry<Attribute> ATTRIBUTES = add(Keys.ATTRIBUTES, forgeRegistry(Keys.ATTRIBUTES), null);
    /** Forge's own registry of fluid types (it has no vanilla counterpart). */
    public static final IForgeRegistry<FluidType> FLUID_TYPES = add(Keys.FLUID_TYPES, forgeRegistry(Keys.FLUID_TYPES), null);

    /** Keys of the registries kept here. */
    public static final class Keys {
        public static final ResourceKey<Registry<Attribute>> ATTRIBUTES =
                ResourceKey.m_135788_(new ResourceLocation("minecraft", "attribute"));
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
                ResourceKey.m_135788_(new ResourceLocation("forge", "fluid_type"));
    }

    /** The registry with this key, or null. */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> get(ResourceKey<? extends Registry<V>> key) {
        synchronized (BY_KEY) {
            return (ForgeRegistry<V>) BY_KEY.get(key);
        }
    }

    /**
     * Every registry, in the order their registry events fire: fluid types, blocks, fluids, items,
     * entity types, block entity types, so that an entry may use entries of the earlier ones.
     */
    static List<ForgeRegistry<?>> inEventOrder() {
        synchronized (BY_KEY) {
            return List.of(get(Keys.FLUID_TYPES), (ForgeRegistry<?>) BLOCKS, (ForgeRegistry<?>) FLUIDS,
                    (ForgeRegistry<?>) ITEMS, (ForgeRegistry<?>) ENTITY_TYPES, (ForgeRegistry<?>) BLOCK_ENTITY_TYPES);
        }
    }

    private static <V> Registry<V> forgeRegistry(ResourceKey<Registry<V>> key) {
        Registry<V> registry = new Registry<>(key, null);
        BuiltInRegistries.f_257047_.register(key.m_135782_(), registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    private static <V> IForgeRegistry<V> add(ResourceKey<? extends Registry<V>> key, Registry<V> registry,
            String vanillaHolder) {
        Runnable bootstrap = vanillaHolder == null ? () -> { } : () -> initialise(vanillaHolder);
        ForgeRegistry<V> forge = new ForgeRegistry<>((ResourceKey<Registry<V>>) key, registry, bootstrap);
        synchronized (BY_KEY) {
            BY_KEY.put(key, forge);
        }
        return forge;
    }

    /** Loads the class whose static fields register the vanilla entries, so their ids can be found. */
    private static void initialise(String holder) {
        try {
            Class.forName(holder, true, ForgeRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Missing vanilla holder " + holder, e);
        }
    }
}
