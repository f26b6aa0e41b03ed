/*
 * Drives each snow job through the same entry point a player or admin would use and checks the
 * resulting blocks, item wear, load, messages and config values. All tests share one booted game
 * and its overworld level. Each test claims its own area, with x or z spaced by a hundred blocks,
 * and builds its own floor with the floor helper. Players joined with join must leave in a finally
 * block. The same rule holds for event listeners added with claim and for config files changed
 * with reload: each is undone in a finally block, because the bus, the player list and the config
 * directory outlive each test. Some hooks are called by hand after ticks to make timing certain:
 * Storms.tickChunk, SnowConversion.placed and SnowConversion.work.
 */
package dev.sytalio.common.snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.sytalio.SytaLio;
import dev.sytalio.common.SkiData;
import dev.sytalio.common.cat.CatRegistry;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.SkiPosePacket;
import dev.sytalio.ski.Plant;
import dev.sytalio.snow.SnowRedraw;
import dev.sytalio.item.SnowShovelItem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The snow jobs N1–N10, each from where a player starts it to what the player sees. */
class SnowJobsTest {

    /**
     * Static, so the game boots once and every test sees the same server, level and config
     * directory.
     */
    private static final StandInLauncher GAME = StandInLauncher.boot();
    private static final ServerLevel LEVEL = GAME.server().m_129880_(Level.f_46428_);

    /** Stone at y 60 in the square of the given radius around the position's column. */
    private static void floor(BlockPos centre, int radius) {
        // Writes a (2r+1) by (2r+1) square at y 60 whatever the centre's y is; radius 3 lays 49
        // blocks, radius 5 lays 121.
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                LEVEL.m_46597_(new BlockPos(centre.m_123341_() + x, 60, centre.m_123343_() + z), Blocks.f_50069_.m_49966_());
    }

    /**
     * Positions the player before placeNewPlayer so it joins at that spot; pair every call with
     * leave.
     */
    private static ServerPlayer join(double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(GAME.server(), LEVEL, new GameProfile(UUID.randomUUID(), "snow"));
        player.m_6027_(x, y, z);
        GAME.server().m_6846_().placeNewPlayer(player);
        return player;
    }

    private static void leave(ServerPlayer player) {
        GAME.server().m_6846_().m_11286_(player);
    }

    private static int eighths(BlockPos pos) {
        return SnowStacks.eighths(LEVEL.m_8055_(pos));
    }

    /**
     * Reads the translation key of the newest message, and returns null when none has arrived; the
     * cast assumes the last message is translatable.
     */
    private static String lastMessage(ServerPlayer player) {
        List<Component> said = player.messages();
        return said.isEmpty() ? null : ((TranslatableContents) said.get(said.size() - 1).m_214077_()).m_237508_();
    }

    /**
     * Cancels every single-block place event until the returned listener is unregistered, which
     * callers do in finally.
     */
    private static Consumer<BlockEvent.EntityPlaceEvent> claim() {
        Consumer<BlockEvent.EntityPlaceEvent> claim = event -> event.setCanceled(true);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, BlockEvent.EntityPlaceEvent.class, claim);
        return claim;
    }

    /**
     * Clicks the top face at the block's centre, so placement logic sees the clicked block itself
     * as the target.
     */
    private static UseOnContext use(ServerPlayer player, BlockPos clicked) {
        return new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(clicked), Direction.UP, clicked, false));
    }

    @Test
    void n1TheShovelDigsSnowByAttackAndPutsItDownByUse() {
        BlockPos ground = new BlockPos(3000, 60, 3000);
        floor(ground, 3);
        BlockPos snow = ground.m_7494_();
        // A full block of 8 packed eighths, so one dig can take its share and leave some behind.
        LEVEL.m_46597_(snow, SlopeSnowBlock.of(8, 0, true));
        ServerPlayer player = join(3002.5, 61, 3000.5);
        ItemStack shovel = new ItemStack(SytaLio.SNOW_SHOVEL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, shovel);
        // The client sees the same snow under its crosshair.
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel client = new ClientLevel(Level.f_46428_);
        client.m_46597_(ground, Blocks.f_50069_.m_49966_());
        client.m_46597_(snow, SlopeSnowBlock.of(8, 0, true));
        LocalPlayer local = new LocalPlayer(client, player.m_36316_());
        local.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SNOW_SHOVEL.get()));
        minecraft.f_91073_ = client;
        minecraft.f_91074_ = local;
        minecraft.f_91077_ = new BlockHitResult(Vec3.m_82512_(snow), Direction.UP, snow, false);
        // The key event is posted on the client side while the assertions read the server level,
        // so the server player is set as the local player for the test's duration and cleared in
        // finally.
        NetworkRegistry.setLocalPlayer(player);
        try {
            InputEvent.InteractionKeyMappingTriggered attack = new InputEvent.InteractionKeyMappingTriggered(
                    0, minecraft.f_91066_.f_92096_, InteractionHand.MAIN_HAND);
            // A single attack takes 4 of the 8 eighths into the shovel (load 4, snow 4) and costs
            // one point of damage, and the event is cancelled so vanilla breaking never runs.
            MinecraftForge.EVENT_BUS.post(attack);
            assertTrue(attack.isCanceled(), "the attack does not break the snow");
            assertEquals(4, eighths(snow));
            assertEquals(4, SnowShovelItem.load(shovel));
            assertEquals(1, shovel.m_41773_());
            assertFalse(shovel.m_41720_().m_6777_(LEVEL.m_8055_(snow), LEVEL, snow, player), "no left-click break");

            // Used on the stone beside, the load goes down there.
            BlockPos beside = ground.m_122029_();
            // Dumping on the block beside puts all 4 eighths on top of it, empties the load and
            // costs a second damage point (damage 2). A second use with nothing loaded only sends
            // the empty message.
            assertTrue(shovel.m_41661_(use(player, beside)).m_19077_());
            assertEquals(4, eighths(beside.m_7494_()));
            assertEquals(0, SnowShovelItem.load(shovel));
            assertEquals(2, shovel.m_41773_());
            shovel.m_41661_(use(player, beside));
            assertEquals("message.sytalio.shovel.empty", lastMessage(player));

            // Full: nothing more is scooped.
            SnowShovelItem.setLoad(shovel, SnowShovelItem.CAPACITY);
            SnowShovelItem.dig(player, snow);
            assertEquals("message.sytalio.shovel.full", lastMessage(player));
            assertEquals(4, eighths(snow));

            // A claim refuses both.
            SnowShovelItem.setLoad(shovel, 8);
            Consumer<BlockEvent.EntityPlaceEvent> claim = claim();
            try {
                SnowShovelItem.dig(player, snow);
                shovel.m_41661_(use(player, beside));
            } finally {
                MinecraftForge.EVENT_BUS.unregister(claim);
            }
            assertEquals(4, eighths(snow));
            assertEquals(4, eighths(beside.m_7494_()));
            assertEquals(8, SnowShovelItem.load(shovel));
        } finally {
            // Client fields and the local-player link are reset so later tests do not inherit this
            // crosshair or player.
            NetworkRegistry.setLocalPlayer(null);
            minecraft.f_91073_ = null;
            minecraft.f_91074_ = null;
            minecraft.f_91077_ = null;
            leave(player);
        }
    }

    @Test
    void n2TheRakeLevelsAPatchPackedAndKeepsTheSnow() {
        BlockPos centre = new BlockPos(3100, 60, 3000);
        floor(centre, 5);
        // Indexed as depths[x+1][z+1]; the nine depths sum to 36, so levelling gives 36 / 9 = 4
        // eighths per block with the total kept.
        int[][] depths = {{4, 4, 4}, {2, 6, 4}, {4, 4, 4}};
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                LEVEL.m_46597_(centre.m_7918_(x, 1, z), SlopeSnowBlock.of(depths[x + 1][z + 1], 2, false));
        ServerPlayer player = join(3103.5, 61, 3000.5);
        ItemStack rake = new ItemStack(SytaLio.SNOW_RAKE.get());
        player.m_21008_(InteractionHand.MAIN_HAND, rake);
        try {
            assertTrue(rake.m_41661_(use(player, centre.m_7494_())).m_19077_());
            int total = 0;
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++) {
                    BlockState state = LEVEL.m_8055_(centre.m_7918_(x, 1, z));
                    assertEquals(4, SnowStacks.eighths(state), x + "," + z);
                    assertTrue(state.m_61143_(SlopeSnowBlock.PACKED));
                    assertEquals(0, state.m_61143_(SlopeSnowBlock.POWDER));
                    total += SnowStacks.eighths(state);
                }
            assertEquals(36, total);
            // One wear point for the levelling pass; the second pass finds every block already at
            // 4 packed, changes nothing and so adds no wear.
            assertEquals(1, rake.m_41773_());
            // Level snow again: nothing changes, no wear.
            rake.m_41661_(use(player, centre.m_7494_()));
            assertEquals(1, rake.m_41773_());
        } finally {
            leave(player);
        }
    }

    @Test
    void n3SlopedSnowNeedsSupportMeltsInBrightLightAndRedraws() {
        BlockPos ground = new BlockPos(3200, 60, 3000);
        floor(ground, 2);
        // The ground starts with f_61451_ set, as if already under snow, so the melt below can be
        // seen clearing it.
        LEVEL.m_46597_(ground, Blocks.f_50440_.m_49966_().m_61124_(BlockStateProperties.f_61451_, true));
        BlockPos snow = ground.m_7494_();
        LEVEL.m_46597_(snow, SlopeSnowBlock.of(3, 0, false));
        // On snow only a full block carries more snow.
        assertFalse(SlopeSnowBlock.of(2, 0, false).m_60710_(LEVEL, snow.m_7494_()));
        assertTrue(SlopeSnowBlock.of(2, 0, false).m_60710_(LEVEL, snow.m_122029_()));
        // A torch beside makes it melt on a random tick.
        LEVEL.m_46597_(snow.m_122012_(), Blocks.f_50081_.m_49966_());
        // The random tick is run directly with the level's random source instead of waiting for
        // one.
        LEVEL.m_8055_(snow).m_222972_(LEVEL, snow, LEVEL.m_213780_());
        assertTrue(LEVEL.m_8055_(snow).m_60795_());
        assertFalse(LEVEL.m_8055_(ground).m_61143_(BlockStateProperties.f_61451_), "the grass is bare again");
        // The model the client registered draws packed snow from the level.
        BlockPos drawn = snow.m_122029_();
        BlockState packed = SlopeSnowBlock.of(5, 0, true);
        LEVEL.m_46597_(drawn, packed);
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(packed);
        // Model data is taken from the level at that position, so the quads below depend on the
        // placed state and its surroundings; a non-empty list shows the registered model draws it.
        ModelData data = model.getModelData(LEVEL, drawn, packed, ModelData.EMPTY);
        assertFalse(model.getQuads(packed, null, RandomSource.m_216327_(), data, RenderType.m_110451_()).isEmpty());
        // The redraw hook's reach: a change of snow redraws past the block.
        assertTrue(SnowRedraw.needed(true, false, false));
        assertFalse(SnowRedraw.needed(false, false, false));
    }

    @Test
    void n4OrdinarySnowTurnsSlopedOnChunkLoadAndWhenSet() {
        // Block x 3328 and z 3008 fall in chunk (208, 188) since each is divided by 16; loading
        // chunks 207 to 209 by 187 to 189 gives it all eight neighbours.
        BlockPos ground = new BlockPos(3328, 60, 3008);
        // The chunk's neighbours are loaded, so its snow may be looked at.
        for (int cx = 207; cx <= 209; cx++)
            for (int cz = 187; cz <= 189; cz++) LEVEL.m_6325_(cx, cz);
        floor(ground, 2);
        BlockPos at = ground.m_7494_();
        // Three ordinary layers, which must come out as 3 eighths of sloped snow after conversion.
        LEVEL.m_7731_(at, Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 3), 18);
        // The chunk loads again with ordinary snow in it, and the next level tick turns it.
        LEVEL.unload(208, 188);
        LEVEL.m_6325_(208, 188);
        GAME.server().tick();
        assertTrue(SnowWorld.isSnow(LEVEL.m_8055_(at)));
        assertEquals(3, eighths(at));
        // A snow layer the server sets turns at the end of the tick (from the hook's call).
        BlockPos next = at.m_122029_();
        BlockState layer = Blocks.f_50125_.m_49966_();
        LEVEL.m_46597_(next, layer);
        // The hook only notes the placement; the conversion happens on the tick after.
        SnowConversion.placed(LEVEL, next, layer);
        GAME.server().tick();
        assertTrue(SnowWorld.isSnow(LEVEL.m_8055_(next)));
    }

    @Test
    void n5AStormLaysPowderEighthByEighthButNotOnMachinesOrUnderCatsAndItSettlesAfter() {
        BlockPos ground = new BlockPos(3400, 60, 3000);
        floor(ground, 2);
        // A biome with temperature -0.5 is set on all 25 floor columns so the storm can snow
        // there.
        Holder<Biome> cold = Holder.m_205709_(new Biome(-0.5F, true));
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) LEVEL.setBiome(ground.m_7918_(x, 0, z), cold);
        BlockPos open = ground.m_7494_();
        BlockPos gun = ground.m_122029_().m_7494_();
        LEVEL.m_46597_(gun, GunRegistry.GUN.get().m_49966_());
        BlockPos underCat = ground.m_122030_(2).m_7494_();
        Entity cat = CatRegistry.COMPACT.get().m_20615_(LEVEL);
        cat.m_6027_(underCat.m_123341_() + 0.5, 61, underCat.m_123343_() + 0.5);
        LEVEL.m_7967_(cat);
        LevelChunk chunk = LEVEL.m_46745_(ground);
        // The config is read back unchanged from the file first so the finally block can restore
        // exactly that text.
        ModConfig config = snowConfig();
        String usual = configText(config);
        try {
            // With 200 ticks per eighth, 400 storm ticks lay 400 / 200 = 2 eighths; with 200
            // settle ticks per eighth, the 200 ticks after the rain remove one, leaving 1. The
            // replace calls need these exact default lines in the file, or the speeds stay
            // unchanged.
            reload(config, usual.replace("ticksPerEighth = 4500", "ticksPerEighth = 200")
                    .replace("settleTicksPerEighth = 4000", "settleTicksPerEighth = 200"));
            LEVEL.setRaining(true);
            storm(chunk, 400);
            assertEquals(2, eighths(open));
            // Every fallen eighth is counted as powder, so POWDER matches the depth of 2.
            assertEquals(2, LEVEL.m_8055_(open).m_61143_(SlopeSnowBlock.POWDER));
            assertTrue(LEVEL.m_8055_(gun.m_7494_()).m_60795_(), "nothing lands on the gun");
            assertTrue(LEVEL.m_8055_(underCat).m_60795_(), "nothing lands under the cat");
            LEVEL.setRaining(false);
            storm(chunk, 200);
            assertEquals(1, eighths(open));
        } finally {
            LEVEL.setRaining(false);
            // The cat and the config are undone even if an assertion fails, since both would
            // otherwise leak into other tests.
            cat.m_146870_();
            reload(config, usual);
        }
    }

    /** Ticks of the game, each with the storm hook's call for the chunk. */
    private static void storm(LevelChunk chunk, int ticks) {
        // Each server tick is followed by a direct call of the chunk hook, so this chunk gets
        // exactly one storm step per tick.
        for (int i = 0; i < ticks; i++) {
            GAME.server().tick();
            Storms.tickChunk(LEVEL, chunk);
        }
    }

    @Test
    void n6SnowBuriesAPlantAndClearingGivesItBack() {
        BlockPos ground = new BlockPos(3500, 60, 3000);
        floor(ground, 1);
        LEVEL.m_46597_(ground, Blocks.f_50440_.m_49966_());
        BlockPos plant = ground.m_7494_();
        LEVEL.m_46597_(plant, Blocks.f_50034_.m_49966_());
        // A fall on the plant's column turns the plant's block into COVERED rather than placing
        // snow above it.
        assertTrue(Storms.fall(LEVEL, plant.m_123341_(), plant.m_123343_(), SnowSettings.get()));
        assertTrue(LEVEL.m_8055_(plant).m_60713_(SnowRegistry.COVERED.get()));
        // More snow keeps the plant under it.
        assertTrue(Storms.fall(LEVEL, plant.m_123341_(), plant.m_123343_(), SnowSettings.get()));
        assertEquals(2, eighths(plant));
        // The buried plant is still recorded under two eighths of snow, and clearing radius 0
        // touches only this one column, returning 1 and giving the plant back.
        assertTrue(PlantCover.plantUnder(LEVEL, plant).m_60713_(Blocks.f_50034_));
        assertEquals(1, SnowLaying.clear(LEVEL, plant, 0));
        assertTrue(LEVEL.m_8055_(plant).m_60713_(Blocks.f_50034_));
    }

    @Test
    void n7TheSnowItemAddsALayerToSlopedSnow() {
        BlockPos ground = new BlockPos(3600, 60, 3000);
        floor(ground, 1);
        BlockPos snow = ground.m_7494_();
        LEVEL.m_46597_(snow, SlopeSnowBlock.of(2, 0, true));
        ServerPlayer player = join(3601.5, 61, 3000.5);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Blocks.f_50125_));
        try {
            // A 2-eighth packed block accepts another hand-placed layer.
            assertTrue(HandSnow.takes(LEVEL, snow));
            BlockState placed = HandSnow.placement(new BlockPlaceContext(use(player, snow)));
            // Placement adds one eighth to the existing block (2 + 1 = 3) and keeps it packed.
            assertEquals(3, SnowStacks.eighths(placed));
            assertTrue(placed.m_61143_(SlopeSnowBlock.PACKED));
            // A full block starts a fresh layer above; no snow is raised into someone standing on it.
            LEVEL.m_46597_(snow, SlopeSnowBlock.of(8, 0, true));
            BlockPlaceContext above = new BlockPlaceContext(use(player, snow));
            // When the clicked block is full, the place context moves to the block above and
            // placement starts there at 1 eighth.
            assertEquals(snow.m_7494_(), above.m_8083_());
            assertEquals(1, SnowStacks.eighths(HandSnow.placement(above)));
            LEVEL.m_46597_(snow, SlopeSnowBlock.of(2, 0, true));
            // Feet at 61.25 stand exactly on top of the 2-eighth block (61 + 2/8); growing it
            // would push snow into the player, so placement returns null.
            player.m_6027_(3600.5, 61.25, 3000.5);
            assertNull(HandSnow.placement(new BlockPlaceContext(use(player, snow))));
        } finally {
            leave(player);
        }
    }

    @Test
    void n8ASkierCutsAGrooveAndBanksTheSnowBeside() {
        BlockPos corner = new BlockPos(3800, 60, 3000);
        // A 24 by 5 strip, each block 4 eighths deep with 4 of them powder, so a pass can both dig
        // and bank snow.
        for (int x = 0; x < 24; x++)
            for (int z = -2; z <= 2; z++) {
                LEVEL.m_46597_(corner.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_());
                LEVEL.m_46597_(corner.m_7918_(x, 1, z), SlopeSnowBlock.of(4, 4, false));
            }
        ServerPlayer player = join(3802.5, 61.5, 3000.5);
        ItemStack skis = new ItemStack(SytaLio.SKIS.get());
        player.m_21008_(InteractionHand.MAIN_HAND, skis);
        NetworkRegistry.setLocalPlayer(player);
        try {
            assertTrue(SkiData.clipOn(player, skis));
            // The packet is sent from the client side and handled for the server player linked
            // above; the first argument is the yaw of -90.
            SkiNetwork.sendToServer(new SkiPosePacket(-90.0F, false, false, false, Plant.NONE, 0));
            // Fifty steps of 0.3 move the player from x 3802.0 to 3816.7, staying inside the strip
            // that ends at 3823, with one player tick per step.
            for (int i = 0; i < 50; i++) {
                player.m_6027_(3802.0 + i * 0.3, 61.5, 3000.5);
                player.m_8119_();
            }
            // The groove sums the eighths missing from the centre row below its starting 4. The
            // banks sum the eighths that rows z -1 and z +1 hold above their combined starting 8.
            int groove = 0, banks = 0;
            for (int x = 0; x < 24; x++) {
                groove += 4 - eighths(corner.m_7918_(x, 1, 0));
                banks += eighths(corner.m_7918_(x, 1, -1)) + eighths(corner.m_7918_(x, 1, 1)) - 8;
            }
            assertTrue(groove > 0, "a groove");
            assertTrue(banks > 0, "banks");
        } finally {
            NetworkRegistry.setLocalPlayer(null);
            SkiData.takeOff(player);
            leave(player);
        }
    }

    @Test
    void n10TheSnowConfigFilesValuesReachTheSnowCode() {
        ModConfig config = snowConfig();
        String usual = configText(config);
        // The default of 3 deepest powder blocks shows up as 24 in Values, that is 3 blocks of 8
        // eighths; setting it to 1 gives 8.
        assertEquals(new SnowSettings.Values(true, 4500, 24, 4000), SnowSettings.get());
        try {
            reload(config, usual.replace("slopeOrdinarySnow = true", "slopeOrdinarySnow = false")
                    .replace("deepestPowderBlocks = 3", "deepestPowderBlocks = 1")
                    .replace("moguls = true", "moguls = false"));
            assertEquals(new SnowSettings.Values(false, 4500, 8, 4000), SnowSettings.get());
            // The mogul switch is read from its own getter rather than from Values.
            assertFalse(SnowSettings.moguls());
        } finally {
            reload(config, usual);
        }
    }

    private static ModConfig snowConfig() {
        // Fails with an exception if the snow server config was not registered.
        return GAME.container().getConfigs().stream()
                .filter(config -> config.getFileName().equals("sytalio-snow-server.toml")).findFirst().orElseThrow();
    }

    private static String configText(ModConfig config) {
        try {
            return Files.readString(GAME.configs().resolve(config.getFileName()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the file as a server admin would, and loads it again. */
    private static void reload(ModConfig config, String text) {
        try {
            Files.writeString(GAME.configs().resolve(config.getFileName()), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Reloads from the directory just written, so the values come from the edited file as an
        // admin's change would.
        config.load(GAME.configs());
    }

    @Test
    void n9TheSnowCommandLaysEachKindClearsAndNeedsLevelTwo() {
        BlockPos centre = new BlockPos(3700, 60, 3000);
        floor(centre, 2);
        List<Component> said = new ArrayList<>();
        // Permission level 2 is the lowest this test shows the command accepting; replies collect
        // in said.
        CommandSourceStack admin = new CommandSourceStack(said::add, Vec3.m_82539_(centre.m_7494_()), LEVEL, 2, "admin", null);
        var commands = GAME.server().m_129892_();
        // Radius 1 covers a 3 by 3 area, so the command reports 9 columns. Twelve eighths fill the
        // first block with 8 and put the other 4 in the block above, all as powder.
        assertEquals(9, commands.m_230957_(admin, "/sytalio snow lay 1 12 powder"));
        assertEquals(8, eighths(centre.m_7494_()));
        assertEquals(4, LEVEL.m_8055_(centre.m_6630_(2)).m_61143_(SlopeSnowBlock.POWDER));
        // A second lay replaces rather than adds: 3 packed eighths stay in the lower block and the
        // upper block is emptied.
        commands.m_230957_(admin, "/sytalio snow lay 1 3 packed");
        assertTrue(LEVEL.m_8055_(centre.m_7494_()).m_61143_(SlopeSnowBlock.PACKED));
        assertTrue(LEVEL.m_8055_(centre.m_6630_(2)).m_60795_());
        commands.m_230957_(admin, "/sytalio snow lay 1 3 vanilla");
        assertTrue(LEVEL.m_8055_(centre.m_7494_()).m_60713_(Blocks.f_50125_));
        assertEquals(9, commands.m_230957_(admin, "/sytalio snow clear 1"));
        assertTrue(LEVEL.m_8055_(centre.m_7494_()).m_60795_());
        assertEquals("commands.sytalio.snow.cleared", ((TranslatableContents) said.get(said.size() - 1).m_214077_()).m_237508_());
        // Below level 2 the command is not there.
        CommandSourceStack player = new CommandSourceStack(said::add, Vec3.m_82539_(centre.m_7494_()), LEVEL, 0, "player", null);
        assertEquals(0, commands.m_230957_(player, "/sytalio snow lay 1 4"));
        assertTrue(LEVEL.m_8055_(centre.m_7494_()).m_60795_());
    }

    @Test
    void stormsStopAtTheDeepestAllowedTakeLittleOnLeavesNoLooseSnowInLightAndSpareOrdinarySnowWhenOff() {
        BlockPos ground = new BlockPos(3400, 60, 3100);
        floor(ground, 4);
        // The third value caps depth in eighths, here 2, so the third fall on the same column is
        // refused.
        SnowSettings.Values two = new SnowSettings.Values(true, 4500, 2, 4000);
        BlockPos deep = ground.m_7494_();
        for (int i = 0; i < 2; i++) assertTrue(Storms.fall(LEVEL, deep.m_123341_(), deep.m_123343_(), two));
        assertFalse(Storms.fall(LEVEL, deep.m_123341_(), deep.m_123343_(), two));
        // Leaves take two eighths whatever the setting allows.
        BlockPos leaves = ground.m_122029_();
        LEVEL.m_46597_(leaves.m_7494_(), Blocks.f_50050_.m_49966_());
        SnowSettings.Values usual = SnowSettings.get();
        // Even with the usual cap of 24, snow on leaves stops after two falls.
        for (int i = 0; i < 2; i++) assertTrue(Storms.fall(LEVEL, leaves.m_123341_(), leaves.m_123343_(), usual));
        assertFalse(Storms.fall(LEVEL, leaves.m_123341_(), leaves.m_123343_(), usual));
        // Beside a torch loose snow does not land, on packed snow it does.
        BlockPos lit = ground.m_122019_().m_122019_();
        LEVEL.m_46597_(lit.m_7494_(), Blocks.f_50081_.m_49966_());
        // With the torch's light reaching the column at x+1, a fall on bare ground is refused.
        // Once there is 1 packed eighth, the fall lands and brings it to 2.
        assertFalse(Storms.fall(LEVEL, lit.m_123341_() + 1, lit.m_123343_(), usual));
        LEVEL.m_46597_(lit.m_122030_(1).m_7494_(), SlopeSnowBlock.of(1, 0, true));
        assertTrue(Storms.fall(LEVEL, lit.m_123341_() + 1, lit.m_123343_(), usual));
        assertEquals(2, eighths(lit.m_122030_(1).m_7494_()));
        // Ordinary snow is left alone with sloping off, and becomes sloped powder with it on.
        BlockPos ordinary = ground.m_7918_(0, 1, -4);
        BlockState layers = Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 3);
        LEVEL.m_7731_(ordinary, layers, 18);
        // With sloping off, the fall does nothing and the three ordinary layers stay exactly as
        // set.
        assertFalse(Storms.fall(LEVEL, ordinary.m_123341_(), ordinary.m_123343_(), new SnowSettings.Values(false, 4500, 24, 4000)));
        assertEquals(layers, LEVEL.m_8055_(ordinary));
        assertTrue(Storms.fall(LEVEL, ordinary.m_123341_(), ordinary.m_123343_(), usual));
        // With sloping on, the 3 layers become sloped snow and the new eighth is added on top: 3 +
        // 1 = 4 eighths, and only that new eighth counts as powder.
        assertEquals(4, eighths(ordinary));
        assertEquals(1, LEVEL.m_8055_(ordinary).m_61143_(SlopeSnowBlock.POWDER));
    }

    @Test
    void theShovelDigsNothingOutOfReachOrAsASpectatorAndAWornOutOneKeepsAndDumpsItsLoad() {
        BlockPos ground = new BlockPos(3000, 60, 3100);
        floor(ground, 3);
        BlockPos snow = ground.m_7494_();
        LEVEL.m_46597_(snow, SlopeSnowBlock.of(8, 0, false));
        // Starting at 3012.5, 3012.5, about 88 blocks from the snow at z 3100, so the first dig is
        // out of reach; the player then moves close but as a spectator.
        ServerPlayer player = join(3012.5, 61, 3012.5);
        ItemStack shovel = new ItemStack(SytaLio.SNOW_SHOVEL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, shovel);
        try {
            SnowShovelItem.dig(player, snow);
            player.m_6027_(3002.5, 61, 3101.5);
            player.m_143403_(GameType.SPECTATOR);
            SnowShovelItem.dig(player, snow);
            // Neither dig took anything: the load is still 0 and the snow is still 8.
            assertEquals(0, SnowShovelItem.load(shovel));
            assertEquals(8, eighths(snow));
            player.m_143403_(GameType.SURVIVAL);
            SnowShovelItem.setLoad(shovel, 8);
            // One point of durability left: digging is refused with the worn-out message. Dumping
            // still unloads 4 of the 8 eighths (8 - 4 = 4) and adds no damage.
            shovel.m_41721_(shovel.m_41776_() - 1);
            SnowShovelItem.dig(player, snow);
            assertEquals("message.sytalio.worn_out", lastMessage(player));
            assertEquals(8, eighths(snow));
            shovel.m_41661_(use(player, ground.m_122029_()));
            assertEquals(4, SnowShovelItem.load(shovel));
            assertEquals(4, eighths(ground.m_122029_().m_7494_()));
            assertEquals(shovel.m_41776_() - 1, shovel.m_41773_());
        } finally {
            leave(player);
        }
    }

    @Test
    void theSnowCommandRefusesOutOfRangeArgumentsLaysNaturalSnowByDefaultAndClearingKeepsPlants() {
        BlockPos centre = new BlockPos(3700, 60, 3100);
        floor(centre, 1);
        CommandSourceStack admin = new CommandSourceStack(text -> { }, Vec3.m_82539_(centre.m_7494_()), LEVEL, 4, "admin", null);
        var commands = GAME.server().m_129892_();
        // Radius 0 and 97, depth 0 and 25, an unknown kind and clear 0 each return 0. The command
        // is given here without a leading slash, which the other test's slashed form shows also
        // works.
        for (String refused : List.of("lay 0 4", "lay 97 4", "lay 1 0", "lay 1 25", "lay 1 4 deep", "clear 0"))
            assertEquals(0, commands.m_230957_(admin, "sytalio snow " + refused), refused);
        assertTrue(LEVEL.m_8055_(centre.m_7494_()).m_60795_());
        BlockPos grass = centre.m_122029_().m_7494_();
        LEVEL.m_46597_(grass, Blocks.f_50034_.m_49966_());
        // Without a kind, the laid snow is neither packed nor powder.
        assertEquals(9, commands.m_230957_(admin, "sytalio snow lay 1 4"));
        BlockState laid = LEVEL.m_8055_(centre.m_7494_());
        assertFalse(laid.m_61143_(SlopeSnowBlock.PACKED));
        assertEquals(0, laid.m_61143_(SlopeSnowBlock.POWDER));
        // Clearing goes down past a plant under snow and keeps it.
        BlockPos plant = centre.m_122019_().m_7494_();
        LEVEL.m_46597_(plant, Blocks.f_50034_.m_49966_());
        // A full block of snow sits above the plant; clearing radius 1 removes it and leaves the
        // plant in place.
        LEVEL.m_46597_(plant.m_7494_(), SlopeSnowBlock.of(8, 0, false));
        assertEquals(9, commands.m_230957_(admin, "sytalio snow clear 1"));
        assertTrue(LEVEL.m_8055_(plant).m_60713_(Blocks.f_50034_));
        assertTrue(LEVEL.m_8055_(plant.m_7494_()).m_60795_());
    }

    @Test
    void withSlopingOffPlacedLayersStayOrdinaryAndAreNotTurnedLater() {
        BlockPos ground = new BlockPos(3328, 60, 3104);
        // Block x 3328 and z 3104 lie in chunk (208, 194), so chunks 207 to 209 by 193 to 195 are
        // loaded around it.
        for (int cx = 207; cx <= 209; cx++)
            for (int cz = 193; cz <= 195; cz++) LEVEL.m_6325_(cx, cz);
        floor(ground, 1);
        BlockPos at = ground.m_7494_();
        BlockState layer = Blocks.f_50125_.m_49966_();
        LEVEL.m_46597_(at, layer);
        SnowConversion.placed(LEVEL, at, layer);
        // A layer noted while sloping is off is not converted, and a later work call with sloping
        // on still leaves it as placed.
        SnowConversion.work(LEVEL, new SnowSettings.Values(false, 4500, 24, 4000));
        assertEquals(layer, LEVEL.m_8055_(at));
        SnowConversion.work(LEVEL, SnowSettings.get());
        assertEquals(layer, LEVEL.m_8055_(at));
        // Layers laid by the command stay ordinary too.
        SnowLaying.lay(LEVEL, at, 0, 2, SnowLaying.Kind.VANILLA);
        SnowConversion.work(LEVEL, SnowSettings.get());
        assertTrue(LEVEL.m_8055_(at).m_60713_(Blocks.f_50125_));
    }
}
