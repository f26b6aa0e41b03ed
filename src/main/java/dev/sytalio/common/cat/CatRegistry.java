/*
 * Registers the two snowcat entity types and their items through Forge deferred registers under
 * the "sytalio" namespace. The four holders only resolve once register has attached both registers
 * to the mod event bus, and itemFor relies on that.
 */
package dev.sytalio.common.cat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The cats and their items: two sizes, one entity class, one item class apiece.
 */
public final class CatRegistry {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "sytalio");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "sytalio");

    /**
     * Both types use the SnowcatEntity constructor and the same builder chain, differing only in
     * the two numbers passed to m_20699_ and in their names.
     */
    public static final RegistryObject<EntityType<SnowcatEntity>> COMPACT =
            ENTITIES.register("compact_snowcat", () -> EntityType.Builder
                    .<SnowcatEntity>m_20704_(SnowcatEntity::new, MobCategory.MISC)
                    .m_20699_(3.0F, 2.9F).m_20719_().m_20702_(10).m_20717_(2)
                    .m_20712_("compact_snowcat"));
    public static final RegistryObject<EntityType<SnowcatEntity>> FULL =
            ENTITIES.register("full_snowcat", () -> EntityType.Builder
                    .<SnowcatEntity>m_20704_(SnowcatEntity::new, MobCategory.MISC)
                    .m_20699_(5.0F, 3.9F).m_20719_().m_20702_(10).m_20717_(2)
                    .m_20712_("full_snowcat"));

    /**
     * Each item is handed its type's RegistryObject rather than the type itself, so it can be
     * built before the entity type has been resolved.
     */
    public static final RegistryObject<Item> COMPACT_ITEM =
            ITEMS.register("compact_snowcat", () -> new SnowcatItem(new Item.Properties().m_41487_(1), COMPACT));
    public static final RegistryObject<Item> FULL_ITEM =
            ITEMS.register("full_snowcat", () -> new SnowcatItem(new Item.Properties().m_41487_(1), FULL));

    private CatRegistry() {}

    /**
     * Any type other than FULL, an unrelated one included, maps to the compact item.
     */
    static Item itemFor(EntityType<?> type) {
        return type == FULL.get() ? FULL_ITEM.get() : COMPACT_ITEM.get();
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
    }
}
