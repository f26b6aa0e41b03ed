/*
 * Sets up deferred registers for blocks, items and block entity types under the sytalio namespace,
 * and attaches them to the mod event bus. The pump block, its block item and the pump's block
 * entity type all use the name water_pump. The item and entity type reach the block through
 * PUMP.get() inside their suppliers, which run only when the registries fill, not when this class
 * loads.
 */
package dev.sytalio.common.water;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the water pump block, its item and its block entity.
 */
public final class WaterRegistry {

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "sytalio");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "sytalio");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sytalio");

    public static final RegistryObject<Block> PUMP =
            BLOCKS.register("water_pump", WaterPumpBlock::new);

    public static final RegistryObject<Item> PUMP_ITEM =
            ITEMS.register("water_pump", () -> new BlockItem(PUMP.get(), new Item.Properties()));

    public static final RegistryObject<BlockEntityType<WaterPumpBlockEntity>> PUMP_ENTITY =
            BLOCK_ENTITIES.register("water_pump", () -> BlockEntityType.Builder
                    .m_155273_(WaterPumpBlockEntity::new, PUMP.get())
                    .m_58966_(null));

    private WaterRegistry() {}

    /**
     * This must be given the mod event bus before registration runs. Until then, each
     * RegistryObject here is unresolved and has nothing to return.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }
}
