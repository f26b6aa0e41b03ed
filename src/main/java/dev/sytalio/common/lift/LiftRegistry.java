/*
 * Declares the mod's lift content under the "sytalio" namespace: four blocks each with a matching
 * block item, the linking tool, block entity types for the station and tower, and the chair
 * entity. Each field is a deferred RegistryObject, so register must attach the four registers to
 * the mod event bus before any get() call resolves. creativeItems and LiftLinking's look-ups of
 * CONTROL_BOX and STOP_BUTTON rely on that registration having happened.
 */
package dev.sytalio.common.lift;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LiftRegistry
{
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sytalio");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "sytalio");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sytalio");
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "sytalio");

    public static final RegistryObject<Block> STATION = block("lift_station", StationBlock::new);
    public static final RegistryObject<Block> TOWER = block("lift_tower", TowerBlock::new);
    public static final RegistryObject<Block> CONTROL_BOX = block("lift_control_box", ControlBoxBlock::new);
    public static final RegistryObject<Block> STOP_BUTTON = block("lift_stop_button", StopButtonBlock::new);

    /**
     * The linking tool stacks to one.
     */
    public static final RegistryObject<Item> LINKING_TOOL = ITEMS.register("linking_tool",
            () -> new LinkingToolItem(new Item.Properties().m_41487_(1)));

    /**
     * Each block entity type is valid only on its one block, and is built with no data-fixer type.
     */
    public static final RegistryObject<BlockEntityType<StationBlockEntity>> STATION_ENTITY = BLOCK_ENTITIES
            .register("lift_station",
                    () -> BlockEntityType.Builder.m_155273_(StationBlockEntity::new, STATION.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TowerBlockEntity>> TOWER_ENTITY = BLOCK_ENTITIES
            .register("lift_tower",
                    () -> BlockEntityType.Builder.m_155273_(TowerBlockEntity::new, TOWER.get()).m_58966_(null));

    /**
     * Chairs use the MISC category and a 1.5 wide by 0.25 high hitbox.
     */
    public static final RegistryObject<EntityType<ChairEntity>> CHAIR = ENTITIES.register("lift_chair",
            () -> EntityType.Builder.<ChairEntity>m_20704_(ChairEntity::new, MobCategory.MISC)
                    .m_20699_(1.5f, 0.25f)
                    .m_20716_()
                    .m_20698_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("lift_chair"));

    private LiftRegistry()
    {
    }

    /**
     * The block and its item share one name; the item's supplier looks the block up lazily, at
     * item registration time, which follows block registration.
     */
    private static RegistryObject<Block> block(final String name, final Supplier<Block> make)
    {
        final RegistryObject<Block> block = BLOCKS.register(name, make);
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    /**
     * Must run once during mod construction so all four deferred registers fire with the registry
     * events.
     */
    public static void register(final IEventBus modBus)
    {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
    }

    /**
     * Gives the four block items in declaration order followed by the linking tool; calling it
     * before registration completes fails on get().
     */
    public static List<Item> creativeItems()
    {
        return List.of(STATION.get().m_5456_(), TOWER.get().m_5456_(),
                CONTROL_BOX.get().m_5456_(), STOP_BUTTON.get().m_5456_(), LINKING_TOOL.get());
    }
}
