/*
 * Drives each chairlift job through one server booted for the whole class, acting as joined
 * players who click blocks, break parts and send control packets, then checking the line, the
 * owner records and the last message key a player got. Each test builds its own Site at a distinct
 * x, 20 apart from 2000 to 2220, on one shared level, so the 11-block-wide sites never overlap.
 * LiftData.of(LEVEL) holds owners, lines and riders for every test, and nothing here resets it
 * between them, so each test undoes its site and logs its players out in finally. Client-side
 * checks route packets to a local player set with NetworkRegistry.setLocalPlayer and clear it
 * afterwards.
 */
package dev.sytalio.common.lift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.sytalio.client.lift.ClientLifts;
import dev.sytalio.client.lift.ControlScreen;
import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.ControlAction;
import dev.sytalio.lift.LiftClock;
import dev.sytalio.lift.LiftSpeed;
import dev.sytalio.lift.Point;
import dev.sytalio.lift.Way;
import dev.sytalio.net.lift.ControlActionPacket;
import dev.sytalio.net.lift.LiftLinesPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.network.NetworkRegistry;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The chairlift jobs L1–L8, each from where a player starts it, and the rules they rest on. */
class LiftJobsTest {

    /**
     * Booted once when the class loads and used by every test; nothing here restarts it between
     * tests.
     */
    private static final MinecraftServer SERVER = StandInLauncher.boot().server();
    /**
     * Every site, player, chair and line below lives in this one level.
     */
    private static final ServerLevel LEVEL = SERVER.m_129880_(Level.f_46428_);

    /** A lift site like the author's game tests': a stone floor at y 63, parts at y 64, from (x, 2000). */
    private record Site(int x, ServerPlayer builder) {
        /**
         * Maps an offset to a block at y 64, with x counted from the site's x and z from 2000; at
         * x 2080, at(5, 23) is (2085, 64, 2023).
         */
        BlockPos at(int dx, int dz) {
            return new BlockPos(x + dx, 64, 2000 + dz);
        }
        /**
         * The three supports stand in one row at dx 5, 19 blocks apart: dz 4, 23 and 42.
         */
        BlockPos bottom() { return at(5, 4); }
        BlockPos tower() { return at(5, 23); }
        BlockPos top() { return at(5, 42); }
        /**
         * The control box stands beside the bottom station; site() adds stop buttons at dz 5 and
         * dz 43, one block past each station's dz.
         */
        BlockPos box() { return at(1, 3); }
        /**
         * Bottom, tower, top is the order linking expects: the refusal test gets not_station when
         * a tower comes first and not_tower when the box stands in the middle.
         */
        List<BlockPos> supports() { return List.of(bottom(), tower(), top()); }

        /**
         * Fails the calling test at this step, with the refusal in the message, whenever linking
         * gives no line.
         */
        LiftLine link() {
            LiftLinking.Result result = LiftLinking.link(LEVEL, builder, supports());
            assertNotNull(result.line(), () -> "not linked: " + result.refusal());
            return result.line();
        }

        /**
         * Does nothing to lines when none stands at the bottom station, so it also suits tests
         * that never linked or already took the line down; it logs out only the builder, and tests
         * log out their other players themselves.
         */
        void close() {
            LiftLinking.lineAt(LEVEL, bottom()).ifPresent(line -> LiftLinking.dismantle(LEVEL, line));
            leave(builder);
        }
    }

    private static Site site(int x) {
        // Covers x to x + 10 and z 2000 to 2047 at y 63, which reaches past the top station at dz
        // 42 and the far stop button at dz 43.
        for (int dx = 0; dx < 11; dx++) for (int dz = 0; dz < 48; dz++) {
            LEVEL.m_46597_(new BlockPos(x + dx, 63, 2000 + dz), Blocks.f_50069_.m_49966_());
        }
        Site site = new Site(x, join("builder", 0));
        // Starts the builder at (x + 3.5, 64, 2002.5), a couple of blocks from the control box at
        // dx 1, dz 3, so the builder is within reach of the box for the control tests.
        site.builder().m_6027_(x + 3.5, 64, 2002.5);
        put(site.bottom(), LiftRegistry.STATION.get());
        put(site.top(), LiftRegistry.STATION.get());
        put(site.tower(), LiftRegistry.TOWER.get());
        ((TowerBlockEntity) LEVEL.m_7702_(site.tower())).setHeight(6);
        put(site.box(), LiftRegistry.CONTROL_BOX.get());
        // One stop button near each end; linking refuses with no_stop_button when the far one at
        // dz 43 is missing.
        put(site.at(1, 5), LiftRegistry.STOP_BUTTON.get());
        put(site.at(1, 43), LiftRegistry.STOP_BUTTON.get());
        return site;
    }

    /**
     * Forgetting the owner first means a spot reused within a test, or by an earlier test, never
     * keeps an old owner; parts placed this way have no owner record, which linking accepts, while
     * the refusal test sets a stranger as owner to get not_placed.
     */
    private static void put(BlockPos pos, Block block) {
        LiftData.of(LEVEL).forgetOwner(pos);
        LEVEL.m_46597_(pos, block.m_49966_());
    }

    /**
     * Every call makes a fresh random UUID, so two players joined with the same name are still
     * different players; permission 2 makes the operator in l3, and every other player joins with
     * 0.
     */
    private static ServerPlayer join(String name, int permission) {
        ServerPlayer player = new ServerPlayer(SERVER, LEVEL, new GameProfile(UUID.randomUUID(), name));
        // The position is set before the player is placed on the server.
        player.m_6027_(2000.5, 64, 2000.5);
        SERVER.m_6846_().placeNewPlayer(player);
        player.setPermissionLevel(permission);
        return player;
    }

    /**
     * Logging out does not by itself free a seat: l6 shows the rider's entry in LiftData riders
     * outlives it.
     */
    private static void leave(ServerPlayer player) {
        SERVER.m_6846_().m_11286_(player);
    }

    /** The player clicks the block's top face with what is in the main hand. */
    private static InteractionResult click(ServerPlayer player, BlockPos pos) {
        // The hit aims at the centre of pos on its top face, and the main-hand stack goes with it,
        // so the same call places a part from an item, picks with the linking tool or uses a part
        // with an empty hand.
        return player.f_8941_.m_7179_(player, LEVEL, player.m_21205_(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * Returns "" when the player was told nothing, so an assertion on a key fails instead of
     * throwing; the cast requires the latest message to be translatable, and only the
     * message.sytalio.lift. prefix is stripped, so "message.sytalio.lift.height" reads as
     * "height".
     */
    private static String lastKey(ServerPlayer player) {
        List<Component> said = player.messages();
        return said.isEmpty() ? "" : ((TranslatableContents) said.get(said.size() - 1).m_214077_()).m_237508_()
                .replace("message.sytalio.lift.", "");
    }

    /**
     * Each SERVER.tick() advances the whole server one tick; the crouch test counts exactly 19 and
     * then 1 of them.
     */
    private static void ticks(int count) {
        for (int i = 0; i < count; i++) SERVER.tick();
    }

    @Test
    void l1PlacedPartsAreOwnedAndATowerRaises() {
        // z 2060 lies beyond every site's floor, which ends at z 2047, so this lone tower touches
        // no lift.
        BlockPos floor = new BlockPos(2000, 63, 2060);
        LEVEL.m_46597_(floor, Blocks.f_50069_.m_49966_());
        ServerPlayer builder = join("builder", 0);
        ServerPlayer stranger = join("stranger", 0);
        BlockPos tower = floor.m_7494_();
        try {
            // Clears both the block and any owner record so the click below places a fresh,
            // unowned tower.
            put(tower, Blocks.f_50016_);
            builder.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(LiftRegistry.TOWER.get()));
            // Placing from the hand records the clicking player as owner of the new part.
            assertTrue(click(builder, floor).m_19077_());
            assertTrue(LEVEL.m_8055_(tower).m_60713_(LiftRegistry.TOWER.get()));
            assertEquals(builder.m_20148_(), LiftData.of(LEVEL).owner(tower).orElseThrow());
            TowerBlockEntity entity = (TowerBlockEntity) LEVEL.m_7702_(tower);

            // With an empty hand a click raises the tower by one and a sneaking click lowers it:
            // DEFAULT + 1 after the first click, then two sneaking clicks give DEFAULT - 1.
            builder.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            click(builder, tower);
            assertEquals(TowerBlockEntity.DEFAULT + 1, entity.height());
            assertEquals("height", lastKey(builder));
            builder.m_20260_(true);
            click(builder, tower);
            click(builder, tower);
            assertEquals(TowerBlockEntity.DEFAULT - 1, entity.height());

            // A player who does not own the part is told not_yours and the height stays where the
            // builder left it.
            click(stranger, tower);
            assertEquals("not_yours", lastKey(stranger));
            assertEquals(TowerBlockEntity.DEFAULT - 1, entity.height());
        } finally {
            // The owner check after finally passes only if removing the block drops the owner
            // record by itself, since put is not used here.
            LEVEL.m_46597_(tower, Blocks.f_50016_.m_49966_());
            leave(builder);
            leave(stranger);
        }
        assertTrue(LiftData.of(LEVEL).owner(tower).isEmpty(), "removing the part forgets its owner");
    }

    @Test
    void l2TheLinkingToolLinksDropsPicksAndTakesTheLiftDown() {
        Site site = site(2000);
        ServerPlayer builder = site.builder();
        ItemStack tool = new ItemStack(LiftRegistry.LINKING_TOOL.get());
        builder.m_21008_(InteractionHand.MAIN_HAND, tool);
        try {
            // The first pick of a support answers start.
            click(builder, site.bottom());
            assertEquals("start", lastKey(builder));
            builder.m_20260_(true);
            // Using the tool while sneaking, not on a block, clears the pending picks.
            tool.m_41682_(LEVEL, builder, InteractionHand.MAIN_HAND);
            assertEquals("cleared", lastKey(builder));
            assertTrue(LinkingToolItem.pending(tool).isEmpty());
            builder.m_20260_(false);

            // Picking all three supports in order links them, empties the tool's picks and sends
            // the builder a LiftLinesPacket naming the new line's id.
            for (BlockPos support : site.supports()) click(builder, support);
            assertEquals("linked", lastKey(builder));
            assertTrue(LinkingToolItem.pending(tool).isEmpty());
            LiftLine line = LiftLinking.lineAt(LEVEL, site.bottom()).orElseThrow();
            assertTrue(builder.packets().stream().anyMatch(packet -> packet instanceof LiftLinesPacket lines
                    && lines.lines().stream().anyMatch(view -> view.id().equals(line.id()))));

            builder.m_20260_(true);
            // A sneaking click with the tool on any support of a linked line removes that line.
            click(builder, site.top());
            assertEquals("removed", lastKey(builder));
            assertTrue(LiftLinking.lineAt(LEVEL, site.bottom()).isEmpty());

            // A support broken under a line takes it down at the next check.
            site.link();
            LEVEL.m_46597_(site.tower(), Blocks.f_50016_.m_49966_());
            // 20 ticks is enough for the check that takes down a line whose tower is gone.
            ticks(20);
            assertTrue(LiftLinking.lineAt(LEVEL, site.bottom()).isEmpty());
        } finally {
            site.close();
        }
    }

    @Test
    void l3OnlyTheBuilderOrAnOperatorBreaksALinkedPart() {
        Site site = site(2020);
        ServerPlayer stranger = join("stranger", 0);
        ServerPlayer operator = join("operator", 2);
        try {
            site.link();
            // A stranger cannot break a linked tower or another player's control box, and the
            // tower is still standing after the attempts.
            assertFalse(stranger.f_8941_.m_9280_(site.tower()));
            assertEquals("not_yours", lastKey(stranger));
            assertFalse(stranger.f_8941_.m_9280_(site.box()), "the box of another's lift");
            assertTrue(LEVEL.m_8055_(site.tower()).m_60713_(LiftRegistry.TOWER.get()));
            // Permission 2 lets the operator break the box; the builder can break their own tower,
            // after which the spot is empty.
            assertTrue(operator.f_8941_.m_9280_(site.box()));
            assertTrue(site.builder().f_8941_.m_9280_(site.tower()));
            assertTrue(LEVEL.m_8055_(site.tower()).m_60795_());
        } finally {
            leave(stranger);
            leave(operator);
            site.close();
        }
    }

    @Test
    void l4TheControlBoxScreenSwitchesTheLiftAndShowsItAgain() {
        Site site = site(2040);
        ServerPlayer builder = site.builder();
        // With the builder as local player, packets meant for the builder reach the client, so the
        // box click opens the ControlScreen.
        NetworkRegistry.setLocalPlayer(builder);
        try {
            LiftLine line = site.link();
            click(builder, site.box());
            ControlScreen screen = (ControlScreen) Minecraft.m_91087_().f_91080_;
            assertNotNull(screen, "the box opened the screen");
            // Each press leaves a fresh screen in place, which is why the current screen is read
            // again before every later press and check.
            press(screen, "screen.sytalio.lift.switch_on");
            assertTrue(line.on);
            press((ControlScreen) Minecraft.m_91087_().f_91080_, "screen.sytalio.lift.fast");
            assertEquals(LiftSpeed.FAST, line.setting);
            // The fresh screen shows the lift on: only "off" may be pressed now.
            assertFalse(button(Minecraft.m_91087_().f_91080_, "screen.sytalio.lift.switch_on").f_93623_);
            assertTrue(button(Minecraft.m_91087_().f_91080_, "screen.sytalio.lift.switch_off").f_93623_);
        } finally {
            site.close(); // while the client still hears, so it forgets the line
            NetworkRegistry.setLocalPlayer(null);
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    private static AbstractWidget button(Object screen, String key) {
        // Matches the first widget whose message is translatable with exactly this key;
        // orElseThrow fails the test if no such button is shown.
        return ((ControlScreen) screen).m_6702_().stream()
                .filter(child -> child instanceof AbstractWidget widget
                        && widget.m_6035_().m_214077_() instanceof TranslatableContents text
                        && text.m_237508_().equals(key))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow();
    }

    private static void press(ControlScreen screen, String key) {
        AbstractWidget button = button(screen, key);
        // Clicks one pixel inside the button's top-left corner with button 0.
        button.m_6375_(button.m_252754_() + 1, button.m_252907_() + 1, 0);
    }

    @Test
    void l5TheStopButtonStopsTheLiftAndPressesEveryButton() {
        Site site = site(2060);
        ServerPlayer stranger = join("stranger", 0);
        try {
            LiftLine line = site.link();
            stranger.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Any player may press a stop button; the stranger here is neither builder nor crew.
            click(stranger, site.at(1, 5));
            assertEquals("stop_pressed", lastKey(stranger));
            assertTrue(line.stopped);
            // Pressing one button stops the line and marks the button at the far end pressed too;
            // pressing the far one clears the stop and unpresses both.
            assertTrue(LEVEL.m_8055_(site.at(1, 43)).m_61143_(StopButtonBlock.PRESSED), "the far end's button too");
            click(stranger, site.at(1, 43));
            assertEquals("stop_cleared", lastKey(stranger));
            assertFalse(line.stopped);
            assertFalse(LEVEL.m_8055_(site.at(1, 5)).m_61143_(StopButtonBlock.PRESSED));
        } finally {
            leave(stranger);
            site.close();
        }
    }

    @Test
    void l6ARiderBoardsRidesAndIsSetDownAtTheTop() {
        Site site = site(2080);
        ServerPlayer rider = join("rider", 0);
        try {
            LiftLine line = site.link();
            line.on = true;
            // The rider waits at the point along the path where up-going chairs load.
            Point moor = line.path().at(line.path().loadDistance(Way.UP)).point();
            rider.m_6027_(moor.x(), 64, moor.z());
            int tick = 0;
            while (!(rider.m_20202_() instanceof ChairEntity) && tick++ < 400) ticks(1);
            assertTrue(rider.m_20202_() instanceof ChairEntity, "boarded");
            // Switching the line on is not instant: by the time the rider boards, the line's clock
            // has some speed.
            assertTrue(line.clock.speed() > 0, "the clock came up to speed");
            while (rider.m_20159_() && tick++ < 2000) ticks(1);
            assertFalse(rider.m_20159_(), "set down");
            // Set down within 3 blocks of the top's landing for the up way.
            assertTrue(rider.m_20182_().m_82554_(LiftBoarding.unloadSpot(line, Way.UP)) < 3,
                    "at the top's landing: " + rider.m_20182_());
        } finally {
            leave(rider);
            site.close();
        }
    }

    @Test
    void l6OnAStoppedLiftCrouchingSetsTheRiderDownLogoutKeepsTheRideAndStopFreesTheRest() {
        Site site = site(2100);
        ServerPlayer rider = join("rider", 0);
        try {
            LiftLine line = site.link();
            // Seats the rider straight into seat 0 going up, skipping the wait at the loading
            // point.
            assertTrue(LiftBoarding.seat(LEVEL, line, 0, rider, Way.UP));
            rider.m_20260_(true);
            // Crouching must last 20 ticks: after 19 the rider is still aboard, and the 20th sets
            // them down.
            ticks(19);
            assertTrue(rider.m_20159_(), "still aboard after 19 ticks");
            ticks(1);
            assertFalse(rider.m_20159_(), "set down after 20 ticks of crouching");
            rider.m_20260_(false);

            // Logging out keeps the seat; logging back in sits the player down in it again.
            assertTrue(LiftBoarding.seat(LEVEL, line, 0, rider, Way.UP));
            // The riders entry is keyed by UUID and survives logout.
            leave(rider);
            assertTrue(LiftData.of(LEVEL).riders().containsKey(rider.m_20148_()));
            // A new ServerPlayer built from the same profile has the same UUID, so placing it on
            // the server finds the kept seat and seats it again.
            ServerPlayer back = new ServerPlayer(SERVER, LEVEL, rider.m_36316_());
            back.m_6027_(rider.m_20185_(), rider.m_20186_(), rider.m_20189_());
            SERVER.m_6846_().placeNewPlayer(back);
            // Reassigned so finally logs out the new login rather than the old one.
            rider = back;
            assertTrue(back.m_20202_() instanceof ChairEntity, "back in the chair");

            // The server stopping sets non-players down and leaves players aboard.
            Entity villager = EntityType.f_20492_.m_20615_(LEVEL);
            villager.m_6027_(site.bottom().m_123341_(), 64, site.bottom().m_123343_());
            LEVEL.m_7967_(villager);
            assertTrue(LiftBoarding.seat(LEVEL, line, 0, villager, Way.UP));
            // Posting the event runs its handlers while the booted server keeps running for the
            // other tests.
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(SERVER));
            assertFalse(villager.m_20159_());
            assertTrue(back.m_20159_());
            // The villager is removed so it does not linger in the shared level for later tests.
            villager.m_146870_();
        } finally {
            leave(rider);
            site.close();
        }
    }

    @Test
    @Tag("with-mods")
    void l7TheBottomStationTakesEnergyAndAnUnpaidLiftStops() {
        Site site = site(2120);
        // REQUIRE is read and restored in finally because the setting is shared by every test
        // after this one.
        boolean require = LiftPower.REQUIRE.get();
        try {
            LiftPower.REQUIRE.set(true);
            LiftLine line = site.link();
            IEnergyStorage input = LEVEL.m_7702_(site.bottom()).getCapability(ForgeCapabilities.ENERGY).orElse(null);
            assertNotNull(input, "the bottom station takes energy");
            // Only the bottom station takes energy; the top station gives no energy capability.
            assertTrue(LEVEL.m_7702_(site.top()).getCapability(ForgeCapabilities.ENERGY).orElse(null) == null);
            // All 80 are accepted; with the line on, that keeps it powered through two ticks and
            // no third, which the next asserts check.
            assertEquals(80, input.receiveEnergy(80, false));
            line.on = true;
            ticks(2);
            assertTrue(line.powered);
            ticks(1);
            assertFalse(line.powered, "unpaid");
            site.builder().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            NetworkRegistry.setLocalPlayer(site.builder());
            try {
                click(site.builder(), site.box());
                // The screen is drawn into a recording GuiGraphics, and the test looks for the
                // literal text No power among what was drawn.
                GuiGraphics graphics = new GuiGraphics();
                Minecraft.m_91087_().f_91080_.m_88315_(graphics, 0, 0, 0);
                assertTrue(graphics.drawn().stream().anyMatch(drawn -> drawn instanceof GuiGraphics.Text text
                        && text.text().equals("No power")), "the control screen tells of it");
            } finally {
                NetworkRegistry.setLocalPlayer(null);
                Minecraft.m_91087_().m_91152_(null);
            }
        } finally {
            LiftPower.REQUIRE.set(require);
            site.close();
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void l8ClientsTakeTheLinesAndDrawThePreviewCablesChairsAndUnlinkedParts() {
        Site site = site(2140);
        ServerPlayer builder = site.builder();
        Minecraft mc = Minecraft.m_91087_();
        // A client level and a local player with the builder's profile are installed on Minecraft
        // for this test and cleared in finally.
        ClientLevel client = new ClientLevel(Level.f_46428_);
        LocalPlayer local = new LocalPlayer(client, builder.m_36316_());
        local.m_6027_(site.x() + 5.5, 66, 2010.5);
        mc.f_91073_ = client;
        mc.f_91074_ = local;
        NetworkRegistry.setLocalPlayer(builder);
        try {
            // An unlinked tower is drawn by its block entity renderer.
            BlockEntityRenderer renderer = StandInLauncher.boot().blockEntityRenderers().get(LiftRegistry.TOWER_ENTITY.get())
                    .m_173570_(new BlockEntityRendererProvider.Context(mc.m_167973_(), mc.f_91062_));
            MultiBufferSource.BufferSource loose = new MultiBufferSource.BufferSource();
            // Drawn alone, an unlinked tower puts its mast into the lift_steel texture.
            renderer.m_6922_(LEVEL.m_7702_(site.tower()), 0f, new PoseStack(), loose, 0, 0);
            assertTrue(drawn(loose, "lift_steel") > 0, "the unlinked tower's mast");

            // The tool's pending picks are previewed.
            ItemStack tool = new ItemStack(LiftRegistry.LINKING_TOOL.get());
            builder.m_21008_(InteractionHand.MAIN_HAND, tool);
            // Two picks stay pending on the tool; the client level gets the same blocks at those
            // spots, and the local player holds a copy of the tool.
            click(builder, site.bottom());
            click(builder, site.tower());
            client.m_46597_(site.bottom(), LiftRegistry.STATION.get().m_49966_());
            client.m_46597_(site.tower(), LiftRegistry.TOWER.get().m_49966_());
            local.m_21008_(InteractionHand.MAIN_HAND, tool.m_41777_());
            // The client buffers are shared by the whole test, so each check compares a count
            // before and after one rendered frame.
            int guides = drawn(mc.m_91269_().m_110104_(), "lift_guide");
            render(local);
            assertTrue(drawn(mc.m_91269_().m_110104_(), "lift_guide") > guides, "the preview");
            local.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

            // The third pick links the line, and the client learns of it through the same packets,
            // so it reports the tower as linked.
            click(builder, site.top());
            LiftLine line = LiftLinking.lineAt(LEVEL, site.bottom()).orElseThrow();
            assertTrue(ClientLifts.linked(site.tower()), "the client took the line");
            line.on = true;
            // 21 ticks with the line on give the client's copy of the line a clock with some
            // speed.
            ticks(21);
            assertTrue(ClientLifts.line(line.id()).orElseThrow().state().speed() > 0, "and its clock");
            int cables = drawn(mc.m_91269_().m_110104_(), "lift_cable");
            int seats = drawn(mc.m_91269_().m_110104_(), "lift_seat");
            render(local);
            assertTrue(drawn(mc.m_91269_().m_110104_(), "lift_cable") > cables, "cables");
            assertTrue(drawn(mc.m_91269_().m_110104_(), "lift_seat") > seats, "chairs");
            MultiBufferSource.BufferSource linked = new MultiBufferSource.BufferSource();
            renderer.m_6922_(LEVEL.m_7702_(site.tower()), 0f, new PoseStack(), linked, 0, 0);
            // Once linked, the tower's own renderer draws no mast, since the line draws it.
            assertEquals(0, drawn(linked, "lift_steel"), "a linked tower is drawn with its line");
            LiftLinking.dismantle(LEVEL, line);
            // Dismantling sends the client word of it, so the tower is no longer reported as
            // linked.
            assertFalse(ClientLifts.linked(site.tower()), "and the client forgets a line taken down");
        } finally {
            site.close(); // while the client still hears, so it forgets the line
            NetworkRegistry.setLocalPlayer(null);
            mc.f_91073_ = null;
            mc.f_91074_ = null;
        }
    }

    private static int drawn(MultiBufferSource.BufferSource buffers, String texture) {
        // The texture name becomes a path in the sytalio namespace: lift_cable gives
        // textures/entity/lift_cable.png.
        RenderType type = RenderType.m_110458_(new ResourceLocation("sytalio", "textures/entity/" + texture + ".png"));
        buffers.m_109912_(type);
        return buffers.drawn(type).size();
    }

    /** One frame from the local player's eyes, seeing everything within 1000 blocks. */
    private static void render(LocalPlayer local) {
        Camera camera = new Camera();
        camera.m_90575_(local.m_9236_(), local, false, false, 0f);
        // An orthographic box 2000 blocks across each axis, centred on the camera, so every part
        // of the site falls inside the frustum.
        Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f().ortho(-1000, 1000, -1000, 1000, -1000, 1000));
        frustum.m_113002_(camera.m_90583_().f_82479_, camera.m_90583_().f_82480_, camera.m_90583_().f_82481_);
        // Posting the stage event after block entities is what makes the lift's world renderer
        // draw the preview, cables and chairs.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES,
                new PoseStack(), 0f, camera, frustum));
    }

    private static String refusal(LiftLinking.Result result) {
        // Fails with "linked" if the rules let a line through, and otherwise returns the refusal
        // key without its prefix.
        assertTrue(result.line() == null, "linked");
        return ((TranslatableContents) result.refusal().m_214077_()).m_237508_().replace("message.sytalio.lift.", "");
    }

    @Test
    void linkingRefusesEachBrokenRuleWithItsOwnReason() {
        Site site = site(2160);
        ServerPlayer builder = site.builder();
        try {
            // One support gives need_two; a tower first gives not_station; the box between
            // stations gives not_tower; the same station twice gives used.
            assertEquals("need_two", refusal(LiftLinking.link(LEVEL, builder, List.of(site.bottom()))));
            assertEquals("not_station", refusal(LiftLinking.link(LEVEL, builder, List.of(site.tower(), site.top()))));
            assertEquals("not_tower", refusal(LiftLinking.link(LEVEL, builder, List.of(site.bottom(), site.box(), site.top()))));
            assertEquals("used", refusal(LiftLinking.link(LEVEL, builder, List.of(site.bottom(), site.bottom()))));
            // A tower owned by another player gives not_placed; the owner record is forgotten
            // again before the next rule.
            LiftData.of(LEVEL).setOwner(site.tower(), UUID.randomUUID());
            assertEquals("not_placed", refusal(LiftLinking.link(LEVEL, builder, site.supports())));
            LiftData.of(LEVEL).forgetOwner(site.tower());
            // A tower at dz 10 is only 6 blocks from the bottom station, close enough that the
            // length rule refuses with rule.too_short.
            BlockPos near = site.at(5, 10);
            put(near, LiftRegistry.TOWER.get());
            assertEquals("rule.too_short", refusal(LiftLinking.link(LEVEL, builder, List.of(site.bottom(), near, site.top()))));
            put(near, Blocks.f_50016_);

            // Each part is taken away and put back in turn, so only one rule is broken at a time.
            put(site.box(), Blocks.f_50016_);
            assertEquals("no_control_box", refusal(LiftLinking.link(LEVEL, builder, site.supports())));
            put(site.box(), LiftRegistry.CONTROL_BOX.get());
            put(site.at(1, 43), Blocks.f_50016_);
            assertEquals("no_stop_button", refusal(LiftLinking.link(LEVEL, builder, site.supports())));
            put(site.at(1, 43), LiftRegistry.STOP_BUTTON.get());

            // A stone block two above dz 14, in the cable's way between bottom and tower, gives
            // blocked, and the refusal carries the stone's x, y and z as its arguments.
            BlockPos rock = site.at(4, 14).m_6630_(2);
            LEVEL.m_46597_(rock, Blocks.f_50069_.m_49966_());
            LiftLinking.Result blocked = LiftLinking.link(LEVEL, builder, site.supports());
            assertEquals("blocked", refusal(blocked));
            assertEquals(List.of(rock.m_123341_(), rock.m_123342_(), rock.m_123343_()),
                    List.of(((TranslatableContents) blocked.refusal().m_214077_()).m_237523_()));
            LEVEL.m_46597_(rock, Blocks.f_50016_.m_49966_());

            // A line made by hand, never linked, only to find the up way's landing spot with the
            // same supports and heights as the site.
            Vec3 landing = LiftBoarding.unloadSpot(new LiftLine(UUID.randomUUID(), site.supports(), List.of(4, 6, 4),
                    Carrier.CHAIR_2, builder.m_20148_()), Way.UP);
            BlockPos under = BlockPos.m_274446_(landing).m_7495_();
            // Water under the landing gives no_room; stone is put back so the next link can go
            // through.
            LEVEL.m_46597_(under, Blocks.f_49990_.m_49966_());
            assertEquals("no_room", refusal(LiftLinking.link(LEVEL, builder, site.supports())));
            LEVEL.m_46597_(under, Blocks.f_50069_.m_49966_());

            site.link();
            // Linking supports that already carry a line gives used.
            assertEquals("used", refusal(LiftLinking.link(LEVEL, builder, site.supports())));
        } finally {
            site.close();
        }
    }

    @Test
    void aLinkedTowerAndTheControlsAnswerOnlyThoseAllowed() {
        Site site = site(2180);
        ServerPlayer builder = site.builder();
        ServerPlayer crew = join("crew", 0);
        // The crew player stands about a block from the control box, within reach.
        crew.m_6027_(site.x() + 2.5, 64, 2002.5);
        try {
            LiftLine line = site.link();
            // A stranger is told they are not crew; the builder adds them, then they may run it but not edit the crew.
            click(crew, site.box());
            assertEquals("not_crew", lastKey(crew));
            // The UUID(0, 0) argument is carried by actions that name no player.
            assertFalse(LiftControls.apply(crew, new ControlActionPacket(site.box(), ControlAction.SWITCH_ON, new UUID(0, 0))));
            assertTrue(LiftControls.apply(builder, new ControlActionPacket(site.box(), ControlAction.ADD_CREW, crew.m_20148_())));
            // The builder cannot add themself to the crew.
            assertFalse(LiftControls.apply(builder, new ControlActionPacket(site.box(), ControlAction.ADD_CREW, builder.m_20148_())));
            assertTrue(LiftControls.apply(crew, new ControlActionPacket(site.box(), ControlAction.SWITCH_ON, new UUID(0, 0))));
            assertTrue(line.on);
            // Crew may switch the line on but may not remove crew, not even themself.
            assertFalse(LiftControls.apply(crew, new ControlActionPacket(site.box(), ControlAction.REMOVE_CREW, crew.m_20148_())));
            // At dz 30.5 the crew player is about 27 blocks from the box, too far to use it.
            crew.m_6027_(site.x() + 2.5, 64, 2030.5);
            assertFalse(LiftControls.apply(crew, new ControlActionPacket(site.box(), ControlAction.SWITCH_OFF, new UUID(0, 0))),
                    "out of reach");
            assertTrue(LiftControls.apply(builder, new ControlActionPacket(site.box(), ControlAction.REMOVE_CREW, crew.m_20148_())));
            assertTrue(line.crew().isEmpty());
            // A box with no lift near answers so.
            BlockPos lone = site.at(1, 70);
            put(lone, LiftRegistry.CONTROL_BOX.get());
            click(builder, lone);
            assertEquals("no_lift_here", lastKey(builder));
            put(lone, Blocks.f_50016_);

            // A linked tower changes height only while it fits and nobody rides.
            TowerBlockEntity tower = (TowerBlockEntity) LEVEL.m_7702_(site.tower());
            // One click raises the linked tower from 6 to 7 and updates the line's height for
            // support 1, the tower.
            click(builder, site.tower());
            assertEquals(7, tower.height());
            assertEquals(7, line.heights().get(1));
            click(crew, site.tower());
            assertEquals("not_yours", lastKey(crew));
            // The ternary yields "" when the answer is not translatable, so a wrong kind of answer
            // fails the assertion instead of throwing.
            assertEquals("wont_fit", LiftLinking.resize(LEVEL, builder, tower, 30).m_214077_() instanceof TranslatableContents text
                    ? text.m_237508_().replace("message.sytalio.lift.", "") : "");
            // With a rider aboard, the builder's click is refused with riders_aboard and the
            // height stays 7.
            assertTrue(LiftBoarding.seat(LEVEL, line, 0, crew, Way.UP));
            click(builder, site.tower());
            assertEquals("riders_aboard", lastKey(builder));
            assertEquals(7, tower.height());
        } finally {
            leave(crew);
            site.close();
        }
    }

    /** The player logs out and back in; the new login is returned. */
    private static ServerPlayer relog(ServerPlayer player, Runnable meanwhile) {
        // The position is taken before logging out; meanwhile runs while the player is away, and
        // the new login with the same profile starts at that spot.
        Vec3 at = player.m_20182_();
        leave(player);
        meanwhile.run();
        ServerPlayer back = new ServerPlayer(SERVER, LEVEL, player.m_36316_());
        back.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        SERVER.m_6846_().placeNewPlayer(back);
        return back;
    }

    @Test
    void aReturningRiderIsSetDownWhenTheTripIsOverTheSeatTakenOrTheLiftGone() {
        Site site = site(2200);
        ServerPlayer rider = join("rider", 0);
        ServerPlayer first = join("first", 0);
        ServerPlayer second = join("second", 0);
        try {
            LiftLine line = site.link();
            // The trip ended while away: set down at the top's landing.
            assertTrue(LiftBoarding.seat(LEVEL, line, 0, rider, Way.UP));
            // endTravel is read from the rider's record; a clock started at end + 1 means the trip
            // is already over when the rider returns.
            double end = LiftData.of(LEVEL).riders().get(rider.m_20148_()).endTravel();
            rider = relog(rider, () -> line.clock = new LiftClock(end + 1, 0));
            assertFalse(rider.m_20159_());
            assertTrue(rider.m_20182_().m_82554_(LiftBoarding.unloadSpot(line, Way.UP)) < 3, "at " + rider.m_20182_());
            // The clock goes back to REST so the next case starts from a still line.
            line.clock = LiftClock.REST;

            // The seat was taken while away: set down at the nearer end, the taker kept.
            assertTrue(LiftBoarding.seat(LEVEL, line, 0, rider, Way.UP));
            // While the rider is away, first and second are both seated in seat 0, so the rider's
            // return finds the seat taken, leaves the two aboard and drops the rider's record.
            rider = relog(rider, () -> {
                assertTrue(LiftBoarding.seat(LEVEL, line, 0, first, Way.UP));
                assertTrue(LiftBoarding.seat(LEVEL, line, 0, second, Way.UP));
            });
            assertFalse(rider.m_20159_());
            assertTrue(first.m_20159_() && second.m_20159_());
            assertFalse(LiftData.of(LEVEL).riders().containsKey(rider.m_20148_()));
            // Frees first and second so seat 0 is empty for the last case.
            LiftBoarding.releaseAll(LEVEL, line);

            // The lift was taken down while away: set down on the ground below.
            assertTrue(LiftBoarding.seat(LEVEL, line, 0, rider, Way.UP));
            // After the line is dismantled, the returning rider is set down and forgotten; y 64 is
            // the top of the site's stone floor.
            rider = relog(rider, () -> LiftLinking.dismantle(LEVEL, line));
            assertFalse(rider.m_20159_());
            assertFalse(LiftData.of(LEVEL).riders().containsKey(rider.m_20148_()));
            assertEquals(64.0, rider.m_20186_(), 1e-9, "on the floor below");
        } finally {
            leave(rider);
            leave(first);
            leave(second);
            site.close();
        }
    }

    @Test
    void aSavedLevelKeepsItsLinesOwnersAndPlayerSeats() {
        Site site = site(2220);
        ServerPlayer rider = join("rider", 0);
        try {
            LiftLine line = site.link();
            // Each field gets a value other than the one a new line starts with, so a lost field
            // shows up in the comparison.
            line.name = "Summit";
            line.on = true;
            line.setting = LiftSpeed.FAST;
            line.crew().put(rider.m_20148_(), "rider");
            // Five ticks with the line on move the clock away from rest before saving.
            ticks(5);
            LiftData.of(LEVEL).setOwner(site.box(), site.builder().m_20148_());
            assertTrue(LiftBoarding.seat(LEVEL, line, 0, rider, Way.UP));
            Entity villager = EntityType.f_20492_.m_20615_(LEVEL);
            villager.m_6027_(site.bottom().m_123341_(), 64, site.bottom().m_123343_());
            LEVEL.m_7967_(villager);
            assertTrue(LiftBoarding.seat(LEVEL, line, 0, villager, Way.UP));

            // Saves the live data into a new CompoundTag and loads it into a separate LiftData,
            // whose lines, owners and riders are then compared with the live ones.
            LiftData loaded = LiftData.load(LiftData.of(LEVEL).m_7176_(new CompoundTag()));
            LiftLine back = loaded.lines().get(line.id());
            assertEquals(line.supports(), back.supports());
            assertEquals(line.heights(), back.heights());
            assertEquals(List.of("Summit", true, LiftSpeed.FAST, line.clock, line.crew()),
                    List.of(back.name, back.on, back.setting, back.clock, back.crew()));
            assertEquals(site.builder().m_20148_(), loaded.owner(site.box()).orElseThrow());
            assertEquals(LiftData.of(LEVEL).riders().get(rider.m_20148_()), loaded.riders().get(rider.m_20148_()));
            // The villager was seated too, but only players' seats come back from the save.
            assertFalse(loaded.riders().containsKey(villager.m_20148_()), "only players' seats are kept");
            // Frees the rider's and the villager's seats before the villager is removed and the
            // site closed.
            LiftBoarding.releaseAll(LEVEL, line);
            villager.m_146870_();
        } finally {
            leave(rider);
            site.close();
        }
    }
}
