/*
 * Boots the mod once through the shared launcher and checks what a player meets at start: the
 * creative tab's contents and order, the written server configs and their loaded defaults, the
 * gathered permission nodes, the client renderer and overlay registrations, and a snow command run
 * from the console. Every test reads the same booted GAME, so its server, registries and config
 * directory are shared. The snow test changes the shared level, laying stone and then snow on it,
 * and captures standard output only for the length of the command.
 */
package dev.sytalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sytalio.common.cat.CatRegistry;
import dev.sytalio.common.lift.LiftRegistry;
import dev.sytalio.common.sign.SignRegistry;
import dev.sytalio.common.snow.GunRegistry;
import dev.sytalio.common.snow.SnowStacks;
import dev.sytalio.common.snow.SnowmakingSettings;
import dev.sytalio.common.trail.TrailMapSettings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import org.junit.jupiter.api.Test;

/** The mod as the launcher starts it: what a player sees of its tab, configs, permissions and console. */
class StartTest {

    /**
     * Booted once in the static initializer and shared by every test here, so all of them see the
     * same server, configs and registries.
     */
    private static final StandInLauncher GAME = StandInLauncher.boot();

    @Test
    void x2TheToolsTabListsTheModsItemsInTheConstructorsOrder() {
        // Turns each tab stack into its namespaced registry id. assertEquals on lists compares
        // position by position, so this checks order as well as contents.
        List<String> ids = GAME.toolsTab().stream()
                .map(stack -> ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString()).toList();
        // The expected ids are written bare and given the mod namespace here, so an item that is
        // added, removed or moved in the tab fails the test.
        assertEquals(List.of("skis", "snowboard", "ski_poles", "lift_station", "lift_tower", "lift_control_box",
                "lift_stop_button", "linking_tool", "trail_sign", "trail_tool", "trail_map", "trail_map_board",
                "snow_rake", "snow_shovel", "compact_snowcat", "full_snowcat", "snow_fan", "snow_gun",
                "air_compressor", "air_hose", "water_pump", "water_hose").stream().map(id -> "sytalio:" + id).toList(), ids);
    }

    @Test
    void x3TheFourServerConfigsAreWrittenUnderTheirNamesWithTheirDefaults() {
        // The config list is compared in order, so the order in which the four configs are
        // registered is fixed by this test.
        List<String> files = GAME.container().getConfigs().stream().map(ModConfig::getFileName).toList();
        assertEquals(List.of("sytalio-server.toml", "sytalio-snow-server.toml", "sytalio-snowmaking-server.toml",
                "sytalio-trailmaps-server.toml"), files);
        // Each name must also exist as a file under the launcher's config directory, so the
        // defaults were written out and not only registered.
        files.forEach(name -> assertTrue(Files.exists(GAME.configs().resolve(name)), name));
        assertTrue(SnowmakingSettings.SPEC.isLoaded());
        // These read loaded values, so a changed default in either settings class fails them.
        assertEquals(48, SnowmakingSettings.maxPerTick());
        assertEquals(1024, TrailMapSettings.radius());
    }

    @Test
    void x1TheModsPermissionNodesAreGathered() {
        // Only containment is checked, so extra nodes are allowed; the failure message lists every
        // gathered node to show what was there.
        List<String> nodes = PermissionAPI.getRegisteredNodes().stream().map(PermissionNode::getNodeName).toList();
        for (String node : List.of("sytalio.skis.wear", "sytalio.lift.ride", "sytalio.lift.build",
                "sytalio.snowcat.drive", "sytalio.trailmap.place", "sytalio.machine.aim", "sytalio.machine.fill")) {
            assertTrue(nodes.contains(node), node + " in " + nodes);
        }
    }

    @Test
    void x4TheStartMakesTheClientsRegistrations() {
        // Only registration is checked, keyed by the registered entity and block entity types;
        // nothing is rendered.
        assertTrue(GAME.entityRenderers().containsKey(LiftRegistry.CHAIR.get()));
        assertTrue(GAME.entityRenderers().containsKey(CatRegistry.COMPACT.get()));
        assertTrue(GAME.blockEntityRenderers().containsKey(GunRegistry.FAN_ENTITY.get()));
        assertTrue(GAME.blockEntityRenderers().containsKey(SignRegistry.ENTITY.get()));
        // Any overlay whose id gives "sytalio" from m_135827_ passes; no particular overlay is
        // required.
        assertTrue(GAME.overlays().overlays().keySet().stream().anyMatch(id -> id.m_135827_().equals("sytalio")));
    }

    @Test
    void x4ASnowCommandTypedOnTheConsoleLaysSnowAndAnswers() {
        ServerLevel level = GAME.server().m_129880_(Level.f_46428_);
        // Fills a 5 by 5 patch of stone at y 60, for x and z from -2 to 2. That gives 25 columns,
        // the count the command must report.
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) level.m_46597_(new BlockPos(x, 60, z), Blocks.f_50069_.m_49966_());
        // The console's answer is printed to standard output, so it is redirected into a buffer.
        // The finally puts the original stream back even if the command throws, so later tests
        // print normally.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        int laid;
        try {
            laid = GAME.command("/sytalio snow lay 2 4");
        } finally {
            System.setOut(console);
        }
        // One column per stone block: 5 × 5 = 25. (1, 61, -1) lies inside the patch, one block
        // above the stone, and must hold four eighths.
        assertEquals(25, laid);
        assertTrue(SnowStacks.eighths(level.m_8055_(new BlockPos(1, 61, -1))) == 4);
        String answer = printed.toString(StandardCharsets.UTF_8);
        // The printed answer must contain the count and must not contain a raw key starting with
        // commands.sytalio, which would mean the message was printed untranslated.
        assertTrue(answer.contains("25") && !answer.contains("commands.sytalio"), answer);
    }
}
