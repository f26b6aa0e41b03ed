/*
 * Forge constructs this entry point when the mod loads. The constructor attaches this class's item
 * register and each feature registry to the mod event bus, sets up networking, and registers four
 * server configs, three of them with their own file names. It then runs key setup on the client
 * only and subscribes the feature event classes to the game's global bus. The creative-tab
 * listener gathers items from this class and the feature registries into a single tab. The
 * deferred registers must be attached during construction, before registry events fire.
 */
package dev.sytalio;

import dev.sytalio.client.SkiKeys;
import dev.sytalio.client.cat.CatKeys;
import dev.sytalio.common.GearRepair;
import dev.sytalio.common.Permissions;
import dev.sytalio.common.SkiEvents;
import dev.sytalio.common.air.AirRegistry;
import dev.sytalio.common.cat.CatEvents;
import dev.sytalio.common.cat.CatRegistry;
import dev.sytalio.common.lift.LiftEvents;
import dev.sytalio.common.lift.LiftPower;
import dev.sytalio.common.lift.LiftRegistry;
import dev.sytalio.common.machine.MachinePermissions;
import dev.sytalio.common.pipe.PipeRegistry;
import dev.sytalio.common.sign.SignRegistry;
import dev.sytalio.common.snow.GunRegistry;
import dev.sytalio.common.snow.SnowCommands;
import dev.sytalio.common.snow.SnowConversion;
import dev.sytalio.common.snow.SnowRegistry;
import dev.sytalio.common.snow.SnowSettings;
import dev.sytalio.common.snow.Snowmaking;
import dev.sytalio.common.snow.SnowmakingSettings;
import dev.sytalio.common.trail.TrailMapSettings;
import dev.sytalio.common.trail.TrailRegistry;
import dev.sytalio.common.water.WaterRegistry;
import dev.sytalio.item.BoardItem;
import dev.sytalio.item.SnowRakeItem;
import dev.sytalio.item.SnowShovelItem;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.ski.Gear;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(SytaLio.MOD_ID)
public final class SytaLio {

    public static final String MOD_ID = "sytalio";

    /**
     * The register only holds suppliers; the item objects are built when the item registry event
     * fires, so the RegistryObject fields below stay unfilled until then.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);

    /**
     * The supplier runs at registration time, so each board gets its own Properties instance from
     * gearProperties().
     */
    public static final RegistryObject<Item> SKIS =
            ITEMS.register("skis", () -> new BoardItem(Gear.SKIS, gearProperties()));

    public static final RegistryObject<Item> SNOWBOARD =
            ITEMS.register("snowboard", () -> new BoardItem(Gear.SNOWBOARD, gearProperties()));

    public static final RegistryObject<Item> SKI_POLES =
            ITEMS.register("ski_poles", () -> new Item(new Item.Properties().m_41487_(1)));

    /**
     * Constructor references let these items build their own properties inside their classes.
     */
    public static final RegistryObject<Item> SNOW_RAKE =
            ITEMS.register("snow_rake", SnowRakeItem::new);

    public static final RegistryObject<Item> SNOW_SHOVEL =
            ITEMS.register("snow_shovel", SnowShovelItem::new);

    /** Boards have durability and cannot be repaired the vanilla way. */
    private static Item.Properties gearProperties() {
        return new Item.Properties().m_41503_(BoardItem.DURABILITY).setNoRepair();
    }

    public SytaLio() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // This must happen in the constructor; if ITEMS were never attached to the mod bus, every
        // RegistryObject above would stay empty.
        ITEMS.register(modBus);
        LiftRegistry.register(modBus);
        TrailRegistry.register(modBus);
        SignRegistry.register(modBus);
        SnowRegistry.register(modBus);
        GunRegistry.register(modBus);
        AirRegistry.register(modBus);
        WaterRegistry.register(modBus);
        PipeRegistry.register(modBus);
        CatRegistry.register(modBus);
        // The creative-tab contents event is posted on the mod bus, not the global bus, so the
        // listener is added here.
        modBus.addListener(this::addToCreativeTab);
        SkiNetwork.register();

        // Lift power, server config.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, LiftPower.SPEC);
        // Snow (config/sytalio-snow-server.toml).
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SnowSettings.SPEC,
                "sytalio-snow-server.toml");
        // Snowmaking machines (config/sytalio-snowmaking-server.toml).
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SnowmakingSettings.SPEC,
                "sytalio-snowmaking-server.toml");
        // Trail maps (config/sytalio-trailmaps-server.toml).
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, TrailMapSettings.SPEC,
                "sytalio-trailmaps-server.toml");

        // Key setup runs only on the physical client, so a dedicated server never loads the client
        // key classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SkiKeys.init();
            CatKeys.init();
        }

        // Registering a Class rather than an instance subscribes only its static event-handler
        // methods.
        MinecraftForge.EVENT_BUS.register(SkiEvents.class);
        MinecraftForge.EVENT_BUS.register(GearRepair.class);
        MinecraftForge.EVENT_BUS.register(LiftEvents.class);
        MinecraftForge.EVENT_BUS.register(SnowCommands.class);
        MinecraftForge.EVENT_BUS.register(MachinePermissions.class);
        MinecraftForge.EVENT_BUS.register(Permissions.class);
        MinecraftForge.EVENT_BUS.register(SnowConversion.class);
        MinecraftForge.EVENT_BUS.register(Snowmaking.class);
        MinecraftForge.EVENT_BUS.register(CatEvents.class);
    }

    /**
     * Only one tab key matches; the order of the accept calls is the order the items appear in
     * that tab.
     */
    private void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.accept(SKIS);
            event.accept(SNOWBOARD);
            event.accept(SKI_POLES);
            // The lift registry supplies a collection of items rather than a single entry, so each
            // one is added in turn.
            LiftRegistry.creativeItems().forEach(event::m_246326_);
            event.accept(SignRegistry.ITEM);
            event.accept(TrailRegistry.TRAIL_TOOL);
            event.accept(TrailRegistry.TRAIL_MAP);
            event.accept(TrailRegistry.BOARD_ITEM);
            event.accept(SNOW_RAKE);
            event.accept(SNOW_SHOVEL);
            event.accept(CatRegistry.COMPACT_ITEM);
            event.accept(CatRegistry.FULL_ITEM);
            event.accept(GunRegistry.FAN_ITEM);
            event.accept(GunRegistry.GUN_ITEM);
            event.accept(AirRegistry.COMPRESSOR_ITEM);
            event.accept(PipeRegistry.AIR_ITEM);
            event.accept(WaterRegistry.PUMP_ITEM);
            event.accept(PipeRegistry.WATER_ITEM);
        }
    }
}
