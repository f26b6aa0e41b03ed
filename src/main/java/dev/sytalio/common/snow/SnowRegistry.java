/*
 * Declares three blocks and one block entity type for deferred registration under the sytalio
 * namespace. Nothing is registered until register attaches both deferred registers to the mod
 * event bus.
 */
package dev.sytalio.common.snow;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class SnowRegistry
{
	private static final DeferredRegister<Block> BLOCKS =
		DeferredRegister.create(ForgeRegistries.BLOCKS, "sytalio");
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
		DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sytalio");

	public static final RegistryObject<Block>
		SLOPED = BLOCKS.register("sloped_snow", SlopeSnowBlock::new),
		COVERED = BLOCKS.register("snow_over_plant", PlantedSnowBlock::new),
		PLANT_TOP = BLOCKS.register("plant_top", PlantTopBlock::new);

	/**
	 * The supplier calls COVERED.get() and PLANT_TOP.get(), so it can run only after the blocks
	 * are registered; this one type serves both blocks.
	 */
	public static final RegistryObject<BlockEntityType<PlantedSnowEntity>> COVERED_ENTITY =
		BLOCK_ENTITIES.register("snow_over_plant",
			() -> BlockEntityType.Builder.m_155273_(PlantedSnowEntity::new, COVERED.get(), PLANT_TOP.get())
				.m_58966_(null));

	private SnowRegistry() {}

	/**
	 * Call this once with the mod event bus, before the registration events fire.
	 */
	public static void register(IEventBus modBus)
	{
		BLOCKS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
	}
}
