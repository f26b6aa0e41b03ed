/*
 * Holds three deferred registers under the sytalio namespace and, for each of the fan and the gun,
 * a block, a block item and a block entity type bound to that block. The suppliers run only once
 * register has attached the registers to the mod event bus, so calling get() on any of these
 * fields works only after registration has run.
 */
package dev.sytalio.common.snow;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The snow gun and the snow fan: their blocks, items and block entities.
 */
public final class GunRegistry {
	private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sytalio");
	private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "sytalio");
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sytalio");

	public static final RegistryObject<Block> FAN = BLOCKS.register("snow_fan", SnowFanBlock::new);
	/**
	 * FAN.get() inside the supplier resolves at registration time, after Forge has registered
	 * blocks, so the item can refer to the block.
	 */
	public static final RegistryObject<Item> FAN_ITEM = ITEMS.register("snow_fan", () -> new BlockItem(FAN.get(), new Item.Properties()));
	public static final RegistryObject<BlockEntityType<SnowFanBlockEntity>> FAN_ENTITY =
			BLOCK_ENTITIES.register("snow_fan", () -> BlockEntityType.Builder.m_155273_(SnowFanBlockEntity::new, FAN.get()).m_58966_(null));

	public static final RegistryObject<Block> GUN = BLOCKS.register("snow_gun", SnowGunBlock::new);
	public static final RegistryObject<Item> GUN_ITEM = ITEMS.register("snow_gun", () -> new BlockItem(GUN.get(), new Item.Properties()));
	public static final RegistryObject<BlockEntityType<SnowGunBlockEntity>> GUN_ENTITY =
			BLOCK_ENTITIES.register("snow_gun", () -> BlockEntityType.Builder.m_155273_(SnowGunBlockEntity::new, GUN.get()).m_58966_(null));

	private GunRegistry() {}

	/**
	 * Must be given the mod event bus while the mod is being constructed, or none of the entries
	 * above are ever created.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
	}
}
