/*
 * Declares the compressed-air fluid type, its source and flowing fluids, the compressor block, its
 * item and its block entity type, all in the sytalio namespace through deferred registers. Nothing
 * is registered until register() attaches each register to the mod event bus, so get() on these
 * fields works only after registration has run.
 */
package dev.sytalio.common.air;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AirRegistry
{
    private static final DeferredRegister<FluidType> TYPES =
        DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "sytalio");
    private static final DeferredRegister<Fluid> FLUIDS =
        DeferredRegister.create(ForgeRegistries.FLUIDS, "sytalio");
    private static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, "sytalio");
    private static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(ForgeRegistries.ITEMS, "sytalio");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sytalio");

    /** Compressed air, a fluid in name only. */
    public static final RegistryObject<FluidType> AIR_TYPE = TYPES.register("compressed_air", () ->
        new FluidType(FluidType.Properties.create()
            .density(-1000)
            .viscosity(1_000)
            .canSwim(false).canDrown(false).canPushEntity(false).supportsBoating(false)));

    /**
     * Both fluids share Properties built by properties(), which names AIR_TYPE, AIR and
     * FLOWING_AIR together; it runs inside the suppliers at registration time, when all three
     * fields are already assigned.
     */
    public static final RegistryObject<Fluid> AIR =
        FLUIDS.register("compressed_air", () -> new ForgeFlowingFluid.Source(properties()));

    public static final RegistryObject<Fluid> FLOWING_AIR =
        FLUIDS.register("flowing_compressed_air", () -> new ForgeFlowingFluid.Flowing(properties()));

    private static ForgeFlowingFluid.Properties properties()
    {
        return new ForgeFlowingFluid.Properties(AIR_TYPE, AIR, FLOWING_AIR);
    }

    public static final RegistryObject<Block> COMPRESSOR =
        BLOCKS.register("air_compressor", AirCompressorBlock::new);

    public static final RegistryObject<Item> COMPRESSOR_ITEM =
        ITEMS.register("air_compressor", () -> new BlockItem(COMPRESSOR.get(), new Item.Properties()));

    /**
     * Its supplier resolves COMPRESSOR.get(), so it relies on blocks being registered before block
     * entity types, and the type is valid only for that block.
     */
    public static final RegistryObject<BlockEntityType<AirCompressorBlockEntity>> COMPRESSOR_ENTITY =
        BLOCK_ENTITIES.register("air_compressor", () -> BlockEntityType.Builder
            .m_155273_(AirCompressorBlockEntity::new, COMPRESSOR.get()).m_58966_(null));

    private AirRegistry() {}

    /**
     * Call once with the mod event bus during setup; each register must be attached there for its
     * entries to exist.
     */
    public static void register(IEventBus modBus)
    {
        TYPES.register(modBus);
        FLUIDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }
}
