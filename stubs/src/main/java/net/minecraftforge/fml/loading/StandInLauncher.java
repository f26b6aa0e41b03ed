// Stand-in for Forge's mod loader and the game's start: loads the mod named in META-INF/mods.toml,
// with the other mods named in the system property standin.mods, fires its loading events, starts a
// one-level server and runs console commands from standard input.
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.minecraftforge.server.permission.PermissionAPI;

/**
 * Does Forge's part and no more, on the physical client with its integrated server: one boot per
 * process, shared by everything that asks for it.
 */
public final class StandInLauncher {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern VERSION = Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"]+)\"");
    /** The other mods present, as in the mods folder: ids, each with its version, "curios@5.3.1,mekanism@10.4.0". */
    private static final String OTHER_MODS = "standin.mods";
    private static StandInLauncher running;

    private final ModContainer container;
    private final MinecraftServer server;
    private final Path configs;
    private final List<ItemStack> toolsTab;
    private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();
    private final RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
    private final BlockColors blockColors = new BlockColors();

    private StandInLauncher() throws IOException {
        FMLEnvironment.dist = Dist.CLIENT;
        URL toml = StandInLauncher.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/mods.toml on the class path");
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes only the first modId in the file, unlike Forge, which loads a mod for every
        // [[mods]] entry.
        String modId = first(MOD_ID, text);
        String section = text.substring(text.indexOf("[[mods]]"));
        Matcher version = VERSION.matcher(section);
        // A version of ${file.jarVersion} is kept as written, unlike Forge, which fills it in from
        // the jar manifest.
        container = new ModContainer(modId, version.find() ? version.group(1) : "0");
        // These mods are only listed, so isLoaded and getModContainerById see them. None of their
        // classes is constructed and their buses get no events, unlike Forge, which loads every
        // mod it finds.
        for (String other : System.getProperty(OTHER_MODS, "").split(",")) {
            String[] idAndVersion = other.strip().split("@", 2);
            if (!idAndVersion[0].isEmpty())
                ModList.get().add(new ModContainer(idAndVersion[0], idAndVersion.length > 1 ? idAndVersion[1] : "0"));
        }
        ModList.get().add(container);
        ModLoadingContext.get().setActiveContainer(container);

        List<Class<?>> classes = classesBeside(toml);
        Class<?> modClass = classes.stream()
                .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class"));
        try {
            modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber subscriber = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                    && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                subscriber.bus().bus().get().register(c);
            }
        }

        GameData.postRegisterEvents(container.getEventBus());
        // All of this mod's configs, SERVER ones too, load once into a fresh temporary folder.
        // Forge instead reads COMMON and CLIENT from the game's config folder and SERVER from each
        // world's serverconfig folder.
        configs = Files.createTempDirectory("standin-config");
        for (ModConfig config : container.getConfigs()) config.load(configs);
        clientRegistrations(container.getEventBus());
        // Only this one tab gets a contents event, unlike the game, which posts
        // BuildCreativeModeTabContentsEvent for every creative tab, so entries a mod adds to other
        // tabs are never collected.
        BuildCreativeModeTabContentsEvent tools =
                new BuildCreativeModeTabContentsEvent(new CreativeModeTab(), CreativeModeTabs.f_256869_);
        container.getEventBus().post(tools);
        toolsTab = tools.getEntries();

        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        PermissionAPI.initializePermissionAPI();
        server.tick();
    }

    /**
     * The client's setup and registration events, each registration kept where the client reads
     * it: key mappings in the options, baked layers in the model set, player renderers in the
     * entity render dispatcher, other renderers in these maps.
     */
    private void clientRegistrations(IEventBus bus) {
        Minecraft mc = Minecraft.m_91087_();
        // No FMLCommonSetupEvent comes before this, and no InterModComms or load-complete events
        // follow, unlike Forge, which fires all of them around client setup.
        bus.post(new FMLClientSetupEvent(container));
        bus.post(new RegisterKeyMappingsEvent(mc.f_91066_));
        Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();
        bus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        Map<ModelLayerLocation, LayerDefinition> baked = new LinkedHashMap<>();
        layers.forEach((layer, definition) -> baked.put(layer, definition.get()));
        mc.m_167973_().load(baked);
        bus.post(new EntityRenderersEvent.RegisterRenderers(entityRenderers, blockEntityRenderers));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc.m_167973_());
        Map<String, EntityRenderer<? extends Player>> skins = mc.m_91290_().getSkinMap();
        skins.put("default", new PlayerRenderer(context, false));
        skins.put("slim", new PlayerRenderer(context, true));
        bus.post(new EntityRenderersEvent.AddLayers(skins, mc.m_167973_()));
        bus.post(new RegisterColorHandlersEvent.Block(blockColors));
        bus.post(new ModelEvent.ModifyBakingResult(mc.m_91304_().getModels()));
        bus.post(overlays);
    }

    /** The entity renderers the client registered. */
    public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
        return entityRenderers;
    }

    /** The block entity renderers the client registered. */
    public Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers() {
        return blockEntityRenderers;
    }

    /** The HUD overlays the client registered. */
    public RegisterGuiOverlaysEvent overlays() {
        return overlays;
    }

    /** The running game, started by the first call. */
    public static synchronized StandInLauncher boot() {
        if (running == null) {
            try {
                running = new StandInLauncher();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public ModContainer container() {
        return container;
    }

    public MinecraftServer server() {
        return server;
    }

    /** Where the server configs were written with their defaults. */
    public Path configs() {
        return configs;
    }

    /** What the mod put in the tools-and-utilities tab, in order. */
    public List<ItemStack> toolsTab() {
        return toolsTab;
    }

    /** Runs one console command, its feedback printed, then ticks the server; returns the command's result. */
    public int command(String line) {
        int result = server.m_129892_().m_230957_(server.m_129893_(), line);
        server.tick();
        return result;
    }

    public static void main(String[] args) throws IOException {
        StandInLauncher game = boot();
        System.out.println("Loaded " + ModList.get().getContainers() + "; type commands, or stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // A line of stop ends the loop without reaching the command dispatcher, unlike the game
        // console, where stop is an ordinary command that is parsed and dispatched.
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) game.command(line.strip());
        }
        game.server.stopServer();
    }

    private static String first(Pattern pattern, String text) {
        Matcher found = pattern.matcher(text);
        if (!found.find()) throw new IllegalStateException("mods.toml names no " + pattern);
        return found.group(1);
    }

    /** Every class in the folder or jar that holds the mods.toml, loaded without being initialised. */
    private static List<Class<?>> classesBeside(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        for (String name : names) {
            try {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // A class that cannot load here cannot be a mod or a subscriber either.
            }
        }
        return classes;
    }
}
