/*
 * Declares the trail tool, the trail map and the trail map board using Forge deferred registers,
 * one for blocks and one for items. Entries are only queued here. They exist once register hands
 * both registers to the mod event bus, and each RegistryObject can then be read with get.
 */
package dev.sytalio.common.trail;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The trail tool, its map, and the trail map board. */
public final class TrailRegistry {

    /**
     * Both registers share this namespace, so each id below ends up as sytalio:<name>.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "sytalio");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "sytalio");

    public static final RegistryObject<Item> TRAIL_TOOL = ITEMS.register("trail_tool",
            () -> new TrailToolItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> TRAIL_MAP = ITEMS.register("trail_map",
            () -> new TrailMapItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Block> BOARD = BLOCKS.register("trail_map_board",
            TrailMapBoardBlock::new);

    /**
     * The supplier runs later, during item registration, which Forge runs after blocks, so
     * BOARD.get() resolves by then. Calling it at class load would fail.
     */
    public static final RegistryObject<Item> BOARD_ITEM = ITEMS.register("trail_map_board",
            () -> new BlockItem(BOARD.get(), new Item.Properties()));

    private TrailRegistry() {}

    /**
     * Call this with the mod event bus before registry events fire. Otherwise nothing here is
     * registered, and every get on these entries fails.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
