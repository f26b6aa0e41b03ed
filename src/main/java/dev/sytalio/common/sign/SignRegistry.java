/*
 * Declares the mod's blocks, item and block entity type under the sytalio namespace through three
 * deferred registers, whose suppliers run only after register attaches them to the mod event bus.
 * The item and entity type suppliers call STANDING.get() and WALL.get(), so they depend on the
 * block entries being filled first.
 */
package dev.sytalio.common.sign;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registrations for the trail sign: the standing, wall and top blocks,
 * the item and the block entity.
 */
public final class SignRegistry {

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "sytalio");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "sytalio");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sytalio");

    public static final RegistryObject<Block> STANDING =
            BLOCKS.register("trail_sign", TrailSignBlock::new);
    public static final RegistryObject<Block> WALL =
            BLOCKS.register("trail_wall_sign", TrailWallSignBlock::new);

    /**
     * The upper parts of a tall sign stack.
     */
    public static final RegistryObject<Block> TOP =
            BLOCKS.register("trail_sign_top", TrailSignTopBlock::new);

    /**
     * Places the standing sign, or the wall sign against a side.
     */
    public static final RegistryObject<Item> ITEM = ITEMS.register("trail_sign",
            () -> new StandingAndWallBlockItem(STANDING.get(), WALL.get(),
                    new Item.Properties(), Direction.DOWN));

    /**
     * Only STANDING and WALL are valid blocks for this type; TOP is a plain block without an
     * entity, since a stack's boards live in its bottom block.
     */
    public static final RegistryObject<BlockEntityType<TrailSignBlockEntity>> ENTITY =
            BLOCK_ENTITIES.register("trail_sign",
                    () -> BlockEntityType.Builder.m_155273_(TrailSignBlockEntity::new,
                            STANDING.get(), WALL.get()).m_58966_(null));

    private SignRegistry() {
    }

    /**
     * Must run once during mod setup; without it no entry is registered and the RegistryObject
     * fields never receive a value.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }
}
