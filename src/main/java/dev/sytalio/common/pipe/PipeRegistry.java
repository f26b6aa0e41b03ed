/*
 * Registers the hose block, two items placing that same block (the boolean argument is false for
 * the air item and true for the water item), and the hose block entity type, all under the
 * "sytalio" namespace. air, water and both give block states for tests and layouts, and register
 * must attach all three deferred registers to the mod bus.
 */
package dev.sytalio.common.pipe;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the fluid-pipe block, its two items, and its block entity. */
public final class PipeRegistry {

  private static final DeferredRegister<Block> BLOCKS =
      DeferredRegister.create(ForgeRegistries.BLOCKS, "sytalio");
  private static final DeferredRegister<Item> ITEMS =
      DeferredRegister.create(ForgeRegistries.ITEMS, "sytalio");
  private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
      DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sytalio");

  /**
   * Both item suppliers and the block entity supplier call HOSE.get(), so they work only once the
   * block has been registered.
   */
  public static final RegistryObject<Block> HOSE = BLOCKS.register("hose", HoseBlock::new);

  public static final RegistryObject<Item> AIR_ITEM =
      ITEMS.register(
          "air_hose", () -> new HoseItem(HOSE.get(), new Item.Properties(), false));
  public static final RegistryObject<Item> WATER_ITEM =
      ITEMS.register(
          "water_hose", () -> new HoseItem(HOSE.get(), new Item.Properties(), true));

  /**
   * The block entity type lists HOSE as its only valid block.
   */
  public static final RegistryObject<BlockEntityType<HoseBlockEntity>> HOSE_ENTITY =
      BLOCK_ENTITIES.register(
          "hose",
          () ->
              BlockEntityType.Builder.m_155273_(HoseBlockEntity::new, HOSE.get()).m_58966_(null));

  private PipeRegistry() {}

  /** A single air hose. */
  public static BlockState air() {
    // Returns the default state unchanged, so "air only" relies on that default having AIR true
    // and WATER false.
    return HOSE.get().m_49966_();
  }

  /** A single water hose. */
  public static BlockState water() {
    // Clears AIR explicitly, because the default state has it set.
    return HOSE.get().m_49966_().m_61124_(HoseBlock.AIR, false)
        .m_61124_(HoseBlock.WATER, true);
  }

  /** Both lines at once. */
  public static BlockState both() {
    // Sets only WATER, so both lines are present only while the default state keeps AIR true.
    return HOSE.get().m_49966_().m_61124_(HoseBlock.WATER, true);
  }

  public static void register(IEventBus modBus) {
    BLOCKS.register(modBus);
    ITEMS.register(modBus);
    BLOCK_ENTITIES.register(modBus);
  }
}
