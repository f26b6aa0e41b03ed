/*
 * Runs the snowcat's jobs end to end against one booted game server and its level, and asserts on
 * what a player would get back. Each test lays flat ground in its own square of the 5000 to 6136
 * block range, joins players there, and places cats with the item or with SnowcatItem.place. It
 * then drives them through use calls, network packets, client ticks, the HUD overlay, the camera
 * and the renderer. GAME, LEVEL, the Minecraft client fields and NetworkRegistry's local player
 * are global and shared by every test. So any test that seats a client calls mirror, then
 * clientIn, and undoes them in a finally block with offTheClient, while leave logs out players and
 * clears cats after each test.
 */
package dev.sytalio.common.cat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mrcrayfish.controllable.client.binding.BindingRegistry;
import com.mrcrayfish.controllable.client.binding.ButtonBinding;
import com.mrcrayfish.controllable.client.input.Controller;
import com.mrcrayfish.controllable.event.ControllerEvents;
import com.mrcrayfish.controllable.event.Value;

import dev.sytalio.cat.BladeSetting;
import dev.sytalio.cat.CatControl;
import dev.sytalio.cat.CatInput;
import dev.sytalio.cat.CatPhysics;
import dev.sytalio.cat.CatState;
import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.common.snow.SnowStacks;
import dev.sytalio.mixin.client.CameraInvoker;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.cat.CatControlPacket;
import dev.sytalio.net.cat.CatCorrectPacket;
import dev.sytalio.net.cat.CatDrivePacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The snowcat's jobs C1–C9, each from where a player starts it to what the player sees. */
@SuppressWarnings("unchecked")
class CatJobsTest {

    /**
     * Booted once for the whole class, so every test shares its server and level; tests stay apart
     * only because each builds in a different coordinate square.
     */
    private static final StandInLauncher GAME = StandInLauncher.boot();
    private static final ServerLevel LEVEL = GAME.server().m_129880_(Level.f_46428_);

    /**
     * JUnit 5 makes a new instance for each test method, so this list holds only the current
     * test's players, which leave logs out.
     */
    private final List<ServerPlayer> joined = new ArrayList<>();

    /** Flat stone at y 60 under clear air over a 24 by 24 square from (x, z). */
    private static void ground(int x0, int z0) {
        // A square: the x extent is always 24, and here the z extent is 24 too.
        ground(x0, z0, 24);
    }

    /**
     * Only z can be lengthened; the snow tests pass 48 so the ground covers the same 24 by 48 area
     * that snow() sums.
     */
    private static void ground(int x0, int z0, int length) {
        for (int x = x0; x < x0 + 24; x++)
            for (int z = z0; z < z0 + length; z++) {
                LEVEL.m_46597_(new BlockPos(x, 60, z), Blocks.f_50069_.m_49966_());
                // Clears y 61 to 71, the same column depth() reads, so the square starts as known
                // air whatever the level held there.
                for (int y = 61; y < 72; y++) LEVEL.m_46597_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_());
            }
    }

    private ServerPlayer join(double x, double z) {
        // Each player gets a random UUID, so the owner and stranger checks compare distinct
        // identities.
        ServerPlayer player = new ServerPlayer(GAME.server(), LEVEL, new GameProfile(UUID.randomUUID(), "groomer"));
        player.m_6027_(x, 61, z);
        GAME.server().m_6846_().placeNewPlayer(player);
        // Recorded so leave can get the player out and log them out even if the test fails part
        // way.
        joined.add(player);
        return player;
    }

    /**
     * Runs after each test: joined players get out and log out, then every SnowcatEntity in the
     * box covering all test squares is passed to m_146870_, so no cat carries into the next test.
     */
    @AfterEach
    void leave() {
        for (ServerPlayer player : joined) {
            player.m_8127_();
            GAME.server().m_6846_().m_11286_(player);
        }
        LEVEL.m_45976_(SnowcatEntity.class, new AABB(5000, 0, 5000, 6000, 256, 6000)).forEach(cat -> cat.m_146870_());
    }

    /**
     * True when any message the player received is translatable with key
     * "message.sytalio.snowcat." plus reason; for reason "occupied" it looks for
     * message.sytalio.snowcat.occupied, and literal text never matches.
     */
    private static boolean told(ServerPlayer player, String reason) {
        return player.messages().stream().map(Component::m_214077_).anyMatch(said -> said instanceof TranslatableContents text
                && text.m_237508_().equals("message.sytalio.snowcat." + reason));
    }

    /**
     * Finds cats over the same 24 by 24 footprint that ground(x0, z0) lays, at any height from 0
     * to 256.
     */
    private static List<SnowcatEntity> cats(int x0, int z0) {
        return LEVEL.m_45976_(SnowcatEntity.class, new AABB(x0, 0, z0, x0 + 24, 256, z0 + 24));
    }

    private static void sneakUse(SnowcatEntity cat, ServerPlayer player) {
        // The sneak flag is set only for this one use call and cleared after it, so the same
        // player's later plain uses are not sneaking.
        player.m_20260_(true);
        cat.m_6096_(player, InteractionHand.MAIN_HAND);
        player.m_20260_(false);
    }

    @Test
    void c1UsingTheItemPlacesTheCatWithItsBinAndColoursAndTheOwnerPicksItUp() {
        ground(5000, 5000);
        ServerPlayer owner = join(5012.5, 5004.5);
        owner.m_146926_(40);
        ItemStack box = new ItemStack(CatRegistry.COMPACT_ITEM.get());
        // The Bin and Body tags travel into the placed cat: the asserts expect bin() 24 and
        // bodyColour() 0x3355FF, and with no Trim tag the trim comes out TRIM_WHITE.
        box.m_41784_().m_128405_("Bin", 24);
        box.m_41784_().m_128405_("Body", 0x3355FF);
        owner.m_21008_(InteractionHand.MAIN_HAND, box);
        box.m_41682_(LEVEL, owner, InteractionHand.MAIN_HAND);
        List<SnowcatEntity> placed = cats(5000, 5000);
        assertEquals(1, placed.size());
        SnowcatEntity cat = placed.get(0);
        assertEquals(owner.m_20148_(), cat.owner());
        // 61.0 is the top face of the floor laid at y 60, so the cat stands on the ground.
        assertEquals(61.0, cat.m_20186_(), 1e-6);
        assertEquals(24, cat.bin());
        assertEquals(0x3355FF, cat.bodyColour());
        assertEquals(SnowcatEntity.TRIM_WHITE, cat.trimColour());
        assertTrue(box.m_41619_(), "the box is used up");

        // Another player may not pick it up; a rider makes it occupied.
        ServerPlayer stranger = join(5006.5, 5006.5);
        sneakUse(cat, stranger);
        assertTrue(told(stranger, "not_yours"));
        // A plain use by the stranger boards them, which is what makes the owner's next sneak-use
        // answer occupied.
        cat.m_6096_(stranger, InteractionHand.MAIN_HAND);
        sneakUse(cat, owner);
        assertTrue(told(owner, "occupied"));
        // The stranger gets out, so the cab is empty again before the owner picks it up.
        stranger.m_8127_();

        // The owner's sneak-use with an empty hand gives the box back with what the cat held.
        sneakUse(cat, owner);
        assertTrue(cat.m_213877_());
        ItemStack back = owner.m_150109_().f_35974_.stream().filter(stack -> stack.m_41720_() == CatRegistry.COMPACT_ITEM.get())
                .findFirst().orElseThrow();
        assertEquals(24, back.m_41783_().m_128451_("Bin"));
        assertEquals(0x3355FF, back.m_41783_().m_128451_("Body"));
        // The trim was never changed from white, so the returned box carries no Trim tag at all.
        assertFalse(back.m_41783_().m_128441_("Trim"));
    }

    @Test
    void c2PlayersBoardTheFullCatsFourSeatsTheFirstDrivesAndEachGetsOutClearOfIt() {
        ground(5030, 5000);
        ServerPlayer owner = join(5040.5, 5002.5);
        // FULL_ITEM makes the full cat with four seats; place returns an Optional, and orElseThrow
        // fails the test if placing is refused.
        SnowcatEntity cat = SnowcatItem.place(LEVEL, owner, new Vec3(5042, 61, 5012), 0,
                new ItemStack(CatRegistry.FULL_ITEM.get())).orElseThrow();
        List<ServerPlayer> riders = new ArrayList<>();
        // Five riders, at x 5035.5 to 5039.5, one more than the seats.
        for (int i = 0; i < 5; i++) riders.add(join(5035.5 + i, 5006.5));
        riders.forEach(rider -> cat.m_6096_(rider, InteractionHand.MAIN_HAND));
        assertEquals(4, cat.m_20197_().size());
        assertFalse(riders.get(4).m_20159_(), "a fifth finds no seat");
        assertEquals(riders.get(0), cat.driver());
        // Seats follow boarding order from 0, so the fourth rider sits in seat 3 and the first, in
        // seat 0, drives.
        assertEquals(3, cat.seatOf(riders.get(3)));
        // One server tick lets the passengers be placed in their seats before their positions are
        // checked against the cat's box.
        GAME.server().tick();
        assertTrue(cat.m_20191_().m_82390_(riders.get(1).m_20182_()), "a passenger sits inside the cab");

        // The driver gets out beside the cat, not in it, and the freed seat is the next one taken.
        riders.get(0).m_8127_();
        assertFalse(cat.m_20191_().m_82390_(riders.get(0).m_20182_()), "got out at " + riders.get(0).m_20182_());
        assertNull(cat.driver());
        // The fifth rider, refused before, now takes the freed seat 0 and so becomes the driver.
        cat.m_6096_(riders.get(4), InteractionHand.MAIN_HAND);
        assertEquals(riders.get(4), cat.driver());

        // Logging out leaves the cat standing with the others aboard.
        GAME.server().m_6846_().m_11286_(riders.get(4));
        assertFalse(riders.get(4).m_20159_());
        assertFalse(cat.m_213877_());
        assertEquals(3, cat.m_20197_().size());
        assertNull(cat.driver());
    }

    /**
     * The client's copy of a server cat, as the game's entity tracker would make it: same entity id
     * and synched data (owner, seats, blade...), passed on as the tracker passes them.
     */
    private static SnowcatEntity mirror(SnowcatEntity cat, ClientLevel client) {
        SnowcatEntity copy = new SnowcatEntity((EntityType<SnowcatEntity>) cat.m_6095_(), client);
        // The copy must carry the server cat's id, because control and drive packets name the cat
        // by id and the server refuses a wrong one.
        copy.m_20234_(cat.m_19879_());
        copy.m_20088_().m_135356_(cat.m_20088_().m_252804_());
        copy.m_7678_(cat.m_20185_(), cat.m_20186_(), cat.m_20189_(), cat.m_146908_(), 0);
        client.m_7967_(copy);
        return copy;
    }

    /** The local client, seated in the mirror of the cat its server player drives. */
    private static LocalPlayer clientIn(SnowcatEntity clientCat, ServerPlayer player, ClientLevel client) {
        // Null means use the mirror's own level; c4 and c9 pass null since they never keep the
        // client level.
        if (client == null) client = (ClientLevel) clientCat.m_9236_();
        LocalPlayer local = new LocalPlayer(client, player.m_36316_());
        local.m_6027_(clientCat.m_20185_(), clientCat.m_20186_(), clientCat.m_20189_());
        client.m_7967_(local);
        local.m_20329_(clientCat);
        // Sets the client's global level and player so the mod's client code finds them;
        // offTheClient must clear both again.
        Minecraft.m_91087_().f_91073_ = client;
        Minecraft.m_91087_().f_91074_ = local;
        // Decides which server player SkiNetwork.sendToServer packets arrive as; c4 switches it to
        // the passenger to send as them.
        NetworkRegistry.setLocalPlayer(player);
        return local;
    }

    /** Leaves the client as it was before the cat: no player, no level, the view back in first person. */
    private static void offTheClient() {
        // Resets the view too, so c8's check that boarding leaves first person starts from a known
        // camera.
        Minecraft.m_91087_().f_91066_.m_92157_(CameraType.FIRST_PERSON);
        Minecraft.m_91087_().f_91074_ = null;
        Minecraft.m_91087_().f_91073_ = null;
        NetworkRegistry.setLocalPlayer(null);
    }

    @Test
    void c3TheDriversClientPredictsTheServerTakesTheMoveOrSnapsItBackAndAnUnmannedCatSettles() {
        ground(5000, 5030);
        ClientLevel client = new ClientLevel(Level.f_46428_);
        // Only the stone floor is copied to the client level, so the wall the test later adds on
        // the server alone stays unknown to the client.
        for (int x = 5000; x < 5024; x++)
            for (int z = 5030; z < 5054; z++) client.m_46597_(new BlockPos(x, 60, z), Blocks.f_50069_.m_49966_());
        ServerPlayer driver = join(5010.5, 5032.5);
        SnowcatEntity cat = SnowcatItem.place(LEVEL, driver, new Vec3(5012, 61, 5036), 0).orElseThrow();
        cat.m_6096_(driver, InteractionHand.MAIN_HAND);
        SnowcatEntity seen = mirror(cat, client);
        LocalPlayer local = clientIn(seen, driver, client);
        try {
            // Sets a field on the client player's f_108618_ to 1; with it, the ten mirror ticks
            // below move the cat on past z 5036.5.
            local.f_108618_.f_108567_ = 1;
            for (int i = 0; i < 10; i++) seen.m_8119_();
            assertTrue(seen.m_20189_() > 5036.5, "the client drove on to " + seen.m_20189_());
            // An accepted move is taken as sent, so the server cat matches the client copy to 1e-9
            // in z and y.
            assertEquals(seen.m_20189_(), cat.m_20189_(), 1e-9, "the server took each move");
            assertEquals(seen.m_20186_(), cat.m_20186_(), 1e-9);

            // A wall only the server knows of: the client drives into it and is put back.
            double held = cat.m_20189_();
            for (int x = 5008; x < 5017; x++)
                for (int y = 61; y < 65; y++) LEVEL.m_46597_(new BlockPos(x, y, (int) Math.floor(held + 2.6)), Blocks.f_50069_.m_49966_());
            for (int i = 0; i < 10; i++) seen.m_8119_();
            // The server stopped the cat short, within 1.2 blocks of where it was held, while the
            // client drove on into the unseen wall.
            assertTrue(cat.m_20189_() < held + 1.2, "the server kept the cat off the wall at " + cat.m_20189_());
            // The correction packet brings the client copy back to within half a block of the
            // server cat.
            assertEquals(cat.m_20189_(), seen.m_20189_(), 0.5, "the client was snapped back");
            assertTrue(driver.packets().stream().anyMatch(packet -> packet instanceof CatCorrectPacket));
        } finally {
            // Runs even when an assert fails, so the global client state never leaks into the next
            // test.
            offTheClient();
        }

        // Nobody aboard, a cat left in the air comes down onto the ground.
        driver.m_8127_();
        // Lifted 2.5 blocks with no one aboard; forty server ticks must bring it back to rest on
        // the floor at 61.
        cat.moveCat(5012, 63.5, 5036, 0);
        for (int i = 0; i < 40; i++) GAME.server().tick();
        assertEquals(61.0, cat.m_20186_(), 1e-6);
    }

    /**
     * Looks up a registered key mapping by name "key.sytalio." plus name; orElseThrow fails the
     * test when the mod did not register it.
     */
    private static KeyMapping key(String name) {
        return Arrays.stream(Minecraft.m_91087_().f_91066_.f_92059_)
                .filter(key -> key.m_90860_().equals("key.sytalio." + name)).findFirst().orElseThrow();
    }

    /**
     * Press and release happen before any client tick, so the mod must count clicks rather than
     * read a held key; two taps must give two blade steps.
     */
    private static void tap(KeyMapping key) {
        key.m_7249_(true);
        key.m_7249_(false);
    }

    private static void clientTick() {
        // START then END phases, so the mod's tick handlers run once each way, read queued key
        // clicks and send control packets.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void c4TheDriversKeysStepTheBladeAndSwitchLoadingAndGroomerAPassengersPacketsDoNothing() {
        ground(5030, 5030);
        ServerPlayer driver = join(5040.5, 5032.5);
        ServerPlayer passenger = join(5041.5, 5032.5);
        SnowcatEntity cat = SnowcatItem.place(LEVEL, driver, new Vec3(5042, 61, 5040), 0).orElseThrow();
        cat.m_6096_(driver, InteractionHand.MAIN_HAND);
        cat.m_6096_(passenger, InteractionHand.MAIN_HAND);
        clientIn(mirror(cat, new ClientLevel(Level.f_46428_)), driver, null);
        try {
            tap(key("snowcat_blade_down"));
            tap(key("snowcat_blade_down"));
            tap(key("snowcat_groomer"));
            tap(key("snowcat_loading"));
            // No server tick follows, so the asserts show the control packets take effect as they
            // are handled; two steps down from RAISED give UP_HALF.
            clientTick();
            assertEquals(BladeSetting.UP_HALF, cat.blade(), "each tap is one step");
            assertTrue(cat.groomer());
            assertTrue(cat.loading());
            tap(key("snowcat_blade_up"));
            // A second loading tap turns loading off, while the groomer stays on.
            tap(key("snowcat_loading"));
            clientTick();
            assertEquals(BladeSetting.UP_ONE, cat.blade());
            assertFalse(cat.loading());

            // The passenger's packet is refused and changes nothing.
            NetworkRegistry.setLocalPlayer(passenger);
            // CatDriving.control returns false for a rider who is not driving.
            assertFalse(CatDriving.control(passenger, new CatControlPacket(cat.m_19879_(), CatControl.GROOMER)));
            // Sent as the passenger, since the local player was just switched; the asserts after
            // it show nothing changed.
            SkiNetwork.sendToServer(new CatControlPacket(cat.m_19879_(), CatControl.BLADE_DOWN));
            assertTrue(cat.groomer());
            assertEquals(BladeSetting.UP_ONE, cat.blade());
        } finally {
            offTheClient();
        }
        // A new driver starts with the blade raised and everything off.
        driver.m_8127_();
        passenger.m_8127_();
        // The passenger now boards an empty cat and drives it, finding the blade back at RAISED
        // and the groomer off.
        cat.m_6096_(passenger, InteractionHand.MAIN_HAND);
        assertEquals(BladeSetting.RAISED, cat.blade());
        assertFalse(cat.groomer());
    }

    @Test
    @Tag("with-mods")
    void c9WithControllableThePadsBindingsAreRegisteredAndAPressSteersTheSameControl() {
        ground(5060, 5030);
        ServerPlayer driver = join(5070.5, 5032.5);
        SnowcatEntity cat = SnowcatItem.place(LEVEL, driver, new Vec3(5072, 61, 5040), 0).orElseThrow();
        cat.m_6096_(driver, InteractionHand.MAIN_HAND);
        clientIn(mirror(cat, new ClientLevel(Level.f_46428_)), driver, null);
        try {
            // Collects the description strings of every registered pad binding, so the loop can
            // check all five of the mod's buttons.
            List<String> bound = BindingRegistry.getInstance().getBindings().stream().map(ButtonBinding::getDescription).toList();
            for (String name : List.of("blade_up", "blade_down", "loading", "groomer", "tip"))
                assertTrue(bound.contains("sytalio.button.snowcat_" + name), name + " in " + bound);
            ButtonBinding down = BindingRegistry.getInstance().getBindings().stream()
                    .filter(b -> b.getDescription().equals("sytalio.button.snowcat_blade_down")).findFirst().orElseThrow();
            // A true result means the press was taken while driving; the release follows before
            // any tick.
            assertTrue(ControllerEvents.input(new Controller(), new Value<>(down.getButton()), down.getButton(), true),
                    "the pad's press is taken while driving");
            ControllerEvents.input(new Controller(), new Value<>(down.getButton()), down.getButton(), false);
            clientTick();
            assertEquals(BladeSetting.UP_ONE, cat.blade());
            // A second tick with no new press must leave the blade where the first step put it.
            clientTick();
            assertEquals(BladeSetting.UP_ONE, cat.blade(), "one press, one step");
        } finally {
            offTheClient();
        }
    }

    /** Snow at (x, z) from y 61 up, in eighths, each of the stack's layers. */
    private static void lay(int x, int z, int eighths) {
        // Fills from y 61 up, each layer taking min(8, what is left) and the count dropping 8 per
        // layer; 12 eighths give a full layer at 61, four at 62, and air from 63 to 69.
        for (int y = 61; y < 70; y++, eighths -= 8)
            LEVEL.m_46597_(new BlockPos(x, y, z), eighths > 0 ? SlopeSnowBlock.of(Math.min(8, eighths), 0, false)
                    : Blocks.f_50016_.m_49966_());
    }

    private static int depth(int x, int z) {
        int eighths = 0;
        // Counts through y 61 to 71, the same column that ground clears.
        for (int y = 61; y < 72; y++) eighths += SnowStacks.eighths(LEVEL.m_8055_(new BlockPos(x, y, z)));
        return eighths;
    }

    /** All the snow over the 24 by 48 area from (x0, z0). */
    private static int snow(int x0, int z0) {
        // Totals taken before and after a job must balance with the bin, showing no eighth was
        // lost or made.
        int eighths = 0;
        for (int x = x0; x < x0 + 24; x++)
            for (int z = z0; z < z0 + 48; z++) eighths += depth(x, z);
        return eighths;
    }

    private static SnowcatEntity boarded(ServerPlayer driver, double x, double z) {
        SnowcatEntity cat = new SnowcatEntity(CatRegistry.COMPACT.get(), LEVEL);
        // Spawned at y 63, then moved down to the height CatPhysics.rest finds for its size over
        // the land at that spot, so it starts resting on the snow.
        cat.m_7678_(x, 63, z, 0, 0);
        LEVEL.m_7967_(cat);
        cat.moveCat(x, CatPhysics.rest(new CatLand(LEVEL, cat), cat.size(), x, 63, z, 0).height(), z, 0);
        cat.m_6096_(driver, InteractionHand.MAIN_HAND);
        // Makes the driver the local player, so control and drive packets arrive as the driver.
        NetworkRegistry.setLocalPlayer(driver);
        return cat;
    }

    private static void control(SnowcatEntity cat, CatControl control, int times) {
        // Sends the packets back to back with no tick between, so times 5 gives five separate
        // steps.
        for (int i = 0; i < times; i++) SkiNetwork.sendToServer(new CatControlPacket(cat.m_19879_(), control));
    }

    /** A packet a tick as the driver's client sends it, stepped by the same physics at speed, then a server tick. */
    private static void drive(SnowcatEntity cat, int way, boolean tip, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            CatState now = cat.state();
            // Forward drive drops to 0 while jammed; reverse and standing still pass through.
            double forward = way > 0 && cat.jammed() ? 0 : way;
            // Forward uses the size's speed and reverse its reverse speed; way 0 gives speed 0.
            double speed = forward * (forward >= 0 ? cat.size().speed() : cat.size().reverse());
            // Steps the same physics the client uses from the cat's present state, so the position
            // sent is one the server should take.
            CatState next = CatPhysics.step(new CatLand(LEVEL, cat), cat.size(),
                    new CatState(now.x(), now.y(), now.z(), now.yaw(), speed, now.fall()), new CatInput(forward, 0));
            // Sends the stepped position with the raw way and tip flags, then one server tick acts
            // on them.
            SkiNetwork.sendToServer(new CatDrivePacket(cat.m_19879_(), next.x(), next.y(), next.z(), next.yaw(), way, tip));
            GAME.server().tick();
        }
    }

    @Test
    void c5ALoweredBladeLoadsTheSnowAheadAndTippingPoursItBehindKeepingEveryEighth() {
        ground(5090, 5000, 48);
        for (int x = 5094; x <= 5106; x++)
            for (int z = 5002; z <= 5040; z++) lay(x, z, 12);
        ServerPlayer driver = join(5092.5, 5001.5);
        try {
            SnowcatEntity cat = boarded(driver, 5100.5, 5006.5);
            int before = snow(5090, 5000);
            // Five steps down from RAISED reach DOWN_HALF, and loading is switched on before the
            // drive.
            control(cat, CatControl.BLADE_DOWN, 5);
            control(cat, CatControl.LOADING, 1);
            assertEquals(BladeSetting.DOWN_HALF, cat.blade());
            drive(cat, 1, false, 30);
            assertTrue(cat.bin() > 0, "the bin took snow");
            assertTrue(depth(5100, 5012) < 12, "the lane was cut: " + depth(5100, 5012));
            // What is left on the ground plus the bin equals what was there, so the bin counts in
            // eighths.
            assertEquals(before, snow(5090, 5000) + cat.bin());

            // Standing still with the blade raised, holding tip pours a pile behind.
            control(cat, CatControl.BLADE_UP, 5);
            int held = cat.bin();
            // Way 0 with tip held: standing still, twenty ticks of pouring.
            drive(cat, 0, true, 20);
            assertTrue(cat.bin() < held, "poured from " + held + " to " + cat.bin());
            assertEquals(before, snow(5090, 5000) + cat.bin());
        } finally {
            NetworkRegistry.setLocalPlayer(null);
        }
    }

    @Test
    void c6WithTheGroomerOnDrivingForwardLeavesASmoothPackedStripedBand() {
        ground(5120, 5000, 48);
        for (int x = 5124; x <= 5136; x++)
            for (int z = 5002; z <= 5040; z++) lay(x, z, 10 + Math.floorMod(x * 7 + z * 5 + x * z * 3, 13));
        ServerPlayer driver = join(5122.5, 5001.5);
        try {
            SnowcatEntity cat = boarded(driver, 5130.5, 5012.5);
            int before = snow(5120, 5000);
            control(cat, CatControl.GROOMER, 1);
            assertTrue(cat.groomer());
            drive(cat, 1, false, 60);
            // Sixty ticks must carry the cat from z 5012.5 past z 5026, across the band checked
            // below.
            assertTrue(cat.m_20189_() > 5026, "drove to " + cat.m_20189_());
            for (int x = 5129; x <= 5131; x++)
                for (int z = 5016; z <= 5020; z++) {
                    // The y of the layer holding the top eighth: depth 17 gives 61 + 16 / 8 = 63,
                    // and depth 8 gives 61.
                    int top = 61 + (depth(x, z) - 1) / 8;
                    BlockState state = LEVEL.m_8055_(new BlockPos(x, top, z));
                    // Every top layer in the band, x 5129 to 5131 and z 5016 to 5020, must be
                    // packed, with powder 0 and groomed above 0.
                    assertTrue(state.m_61143_(SlopeSnowBlock.PACKED) && state.m_61143_(SlopeSnowBlock.POWDER) == 0
                            && state.m_61143_(SlopeSnowBlock.GROOMED) > 0, x + "," + z + " " + state);
                }
            // Smooth means the columns either side of the band's middle differ by at most three
            // eighths.
            for (int z = 5016; z <= 5020; z++)
                assertTrue(Math.abs(depth(5129, z) - depth(5131, z)) <= 3, "smooth across at " + z);
            // Grooming only reshapes the snow; the total stays the same, with nothing going to a
            // bin.
            assertEquals(before, snow(5120, 5000));
        } finally {
            NetworkRegistry.setLocalPlayer(null);
        }
    }

    @Test
    void c7ADyeColoursTheBodyASneakingOneTheTrimOnlyForTheOwnerAndNotWhileDriven() {
        ground(5000, 5060);
        ServerPlayer owner = join(5010.5, 5062.5);
        ServerPlayer stranger = join(5011.5, 5062.5);
        SnowcatEntity cat = SnowcatItem.place(LEVEL, owner, new Vec3(5012, 61, 5070), 0).orElseThrow();
        // Stacks of three, so the counts show each dye use; blue goes from 3 to 2.
        ItemStack blue = new ItemStack(new DyeItem(DyeColor.BLUE, new Item.Properties()), 3);
        ItemStack yellow = new ItemStack(new DyeItem(DyeColor.YELLOW, new Item.Properties()), 3);
        owner.m_21008_(InteractionHand.MAIN_HAND, blue);
        cat.m_6096_(owner, InteractionHand.MAIN_HAND);
        assertEquals(SnowcatEntity.rgb(DyeColor.BLUE), cat.bodyColour());
        assertEquals(2, blue.m_41613_());
        owner.m_21008_(InteractionHand.MAIN_HAND, yellow);
        sneakUse(cat, owner);
        assertEquals(SnowcatEntity.rgb(DyeColor.YELLOW), cat.trimColour());
        assertEquals(SnowcatEntity.rgb(DyeColor.BLUE), cat.bodyColour());
        // The same colour again uses no dye.
        sneakUse(cat, owner);
        // The first sneak-use took one yellow and the second, the same colour again, took none, so
        // two remain.
        assertEquals(2, yellow.m_41613_());

        stranger.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new DyeItem(DyeColor.GREEN, new Item.Properties())));
        cat.m_6096_(stranger, InteractionHand.MAIN_HAND);
        assertTrue(told(stranger, "not_yours_dye"));
        assertEquals(SnowcatEntity.rgb(DyeColor.BLUE), cat.bodyColour());

        ServerPlayer driver = join(5012.5, 5062.5);
        // A third player with an empty hand boards and drives, which is what makes the owner's dye
        // refused as driven.
        cat.m_6096_(driver, InteractionHand.MAIN_HAND);
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new DyeItem(DyeColor.GREEN, new Item.Properties())));
        cat.m_6096_(owner, InteractionHand.MAIN_HAND);
        assertTrue(told(owner, "driven"));
        assertEquals(SnowcatEntity.rgb(DyeColor.BLUE), cat.bodyColour());
        assertFalse(owner.m_20159_(), "holding a dye is not boarding");
    }

    /** A camera as the mod's mixin config makes it: Camera with CameraInvoker applied. */
    private static final class InvokedCamera extends Camera implements CameraInvoker {
        @Override
        public void sytalio$move(double forward, double up, double left) {
            m_90568_(forward, up, left);
        }
    }

    @Test
    void c8TheDriverSeesTheHudTheCameraGoesBehindAndBackAndTheFullCatsCameraBacksOffClearOfBlocks() {
        ground(5030, 5060);
        ServerPlayer driver = join(5040.5, 5062.5);
        SnowcatEntity cat = SnowcatItem.place(LEVEL, driver, new Vec3(5042, 61, 5070), 0,
                new ItemStack(CatRegistry.FULL_ITEM.get())).orElseThrow();
        cat.m_6096_(driver, InteractionHand.MAIN_HAND);
        // Blade LEVEL and jammed are set so the HUD must show the blade.level and jammed lines.
        cat.setBlade(BladeSetting.LEVEL);
        cat.setJammed(true);
        ClientLevel client = new ClientLevel(Level.f_46428_);
        SnowcatEntity seen = mirror(cat, client);
        LocalPlayer local = clientIn(seen, driver, client);
        Minecraft mc = Minecraft.m_91087_();
        try {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            // One client tick while seated must switch the view to third person behind.
            clientTick();
            assertEquals(CameraType.THIRD_PERSON_BACK, mc.f_91066_.m_92176_(), "boarding goes third-person");

            GuiGraphics g = new GuiGraphics();
            GAME.overlays().overlays().get(new ResourceLocation("sytalio", "snowcat"))
                    .render((ForgeGui) mc.f_91065_, g, 0, 427, 240);
            List<String> shown = g.drawn().stream().filter(d -> d instanceof GuiGraphics.Text)
                    .map(d -> ((GuiGraphics.Text) d).text()).toList();
            for (String key : List.of("blade", "blade.level", "loading", "groomer", "jammed"))
                assertTrue(shown.contains(Component.m_237115_("hud.sytalio.snowcat." + key).getString()), key + " in " + shown);

            // Backing off: a wall three blocks behind the third-person camera stops it there.
            InvokedCamera camera = new InvokedCamera();
            camera.m_90575_(client, local, true, false, 0);
            Vec3 from = camera.m_90583_();
            for (int x = 5036; x < 5048; x++)
                for (int y = 58; y < 70; y++) client.m_46597_(new BlockPos(x, y, (int) Math.floor(from.f_82481_) - 3), Blocks.f_50069_.m_49966_());
            MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera));
            // How far the camera moved in from its unblocked spot; from z 5075.4 the wall block
            // spans z 5072 to 5073, so it must stop about 2.4 in, within 1.5 to 3.
            double back = from.f_82481_ - camera.m_90583_().f_82481_;
            assertTrue(back > 1.5 && back < 3, "backed off " + back);

            // Leaving the cat puts the view back.
            local.m_8127_();
            // One client tick after getting out puts the view back in first person.
            clientTick();
            assertEquals(CameraType.FIRST_PERSON, mc.f_91066_.m_92176_());
        } finally {
            offTheClient();
        }

        // The renderer draws the cat's parts, the body in its colour.
        seen.setColours(0x2040C0, SnowcatEntity.TRIM_WHITE);
        EntityRenderer<SnowcatEntity> renderer = ((EntityRendererProvider<SnowcatEntity>) GAME.entityRenderers()
                .get(CatRegistry.FULL.get())).m_174009_(new EntityRendererProvider.Context(mc.m_167973_()));
        Map<RenderType, BufferBuilder> buffers = new java.util.LinkedHashMap<>();
        // One buffer per render type, made on first request and begun with two values read from
        // that type.
        MultiBufferSource source = type -> buffers.computeIfAbsent(type, wanted -> {
            BufferBuilder builder = new BufferBuilder(256);
            builder.m_166779_(wanted.m_173186_(), wanted.m_110508_());
            return builder;
        });
        renderer.m_7392_(seen, 0, 0, new PoseStack(), source, 0xF000F0);
        List<BufferBuilder.Vertex> drawn = buffers.values().stream().flatMap(b -> b.m_231175_().vertices().stream()).toList();
        assertTrue(drawn.size() > 100, drawn.size() + " vertices");
        // Alpha is masked off with 0xFFFFFF, so only the RGB of some vertex must match the body
        // colour.
        assertTrue(drawn.stream().anyMatch(v -> (v.colour() & 0xFFFFFF) == 0x2040C0), "the body in its colour");
    }

    @Test
    void placingIsRefusedWithoutRoomAndAPunchPicksUpOnlyForTheOwner() {
        ground(5060, 5060);
        ServerPlayer owner = join(5070.5, 5062.5);
        // A wall two blocks high across z 5072, x 5066 to 5075, where the owner's placement would
        // land.
        for (int x = 5066; x < 5076; x++)
            for (int y = 61; y < 63; y++) LEVEL.m_46597_(new BlockPos(x, y, 5072), Blocks.f_50069_.m_49966_());
        ItemStack box = new ItemStack(CatRegistry.COMPACT_ITEM.get());
        owner.m_21008_(InteractionHand.MAIN_HAND, box);
        owner.m_146926_(45);
        owner.m_6027_(5070.5, 61, 5068.5);
        box.m_41682_(LEVEL, owner, InteractionHand.MAIN_HAND);
        assertTrue(told(owner, "no_room"));
        // A refused placement keeps the box, so the inventory check at the end finds two.
        assertEquals(1, box.m_41613_(), "the box is kept");
        assertTrue(cats(5060, 5060).isEmpty());

        SnowcatEntity cat = SnowcatItem.place(LEVEL, owner, new Vec3(5070, 61, 5064), 0).orElseThrow();
        ServerPlayer stranger = join(5066.5, 5066.5);
        // A stranger's hit does nothing and tells them not_yours.
        assertFalse(cat.m_6469_(LEVEL.m_269111_().m_269075_(stranger), 1));
        assertTrue(told(stranger, "not_yours"));
        // A source built with null first and the owner second is not a direct hit, so even the
        // owner's does nothing.
        assertFalse(cat.m_6469_(LEVEL.m_269111_().m_269036_(null, owner), 1), "only a direct hit counts");
        assertTrue(cat.m_6469_(LEVEL.m_269111_().m_269075_(owner), 1));
        // Two compact items: the box kept from the refused placement and the one the punch
        // returned.
        assertEquals(2, owner.m_150109_().m_18947_(CatRegistry.COMPACT_ITEM.get()));
    }

    @Test
    void theServerRefusesMovesThatAreNotFiniteTooFarOrNotTheDriversAndTakesOnesAcrossTheYawWrap() {
        ground(5090, 5060);
        ServerPlayer driver = join(5100.5, 5062.5);
        ServerPlayer passenger = join(5101.5, 5062.5);
        // Placed at yaw 179, so a move to -179 crosses the wrap.
        SnowcatEntity cat = SnowcatItem.place(LEVEL, driver, new Vec3(5102, 61, 5072), 179).orElseThrow();
        cat.m_6096_(driver, InteractionHand.MAIN_HAND);
        cat.m_6096_(passenger, InteractionHand.MAIN_HAND);
        int id = cat.m_19879_();
        double x = cat.m_20185_(), y = cat.m_20186_(), z = cat.m_20189_();
        assertFalse(CatDriving.accept(passenger, new CatDrivePacket(id, x, y, z + 0.1, 179, 1, false)));
        assertFalse(CatDriving.accept(driver, new CatDrivePacket(id + 1, x, y, z + 0.1, 179, 1, false)));
        assertFalse(CatDriving.accept(driver, new CatDrivePacket(id, Double.NaN, y, z, 179, 1, false)));
        // The way value of 1 is stored even though the NaN move was refused.
        assertEquals(1, cat.driving(), "the intent is taken even from a move refused");
        assertFalse(CatDriving.accept(driver, new CatDrivePacket(id, x, y, z + 2.5, 179, 1, false)));
        // The last packet to the driver is the correction, carrying the server's unchanged z.
        CatCorrectPacket back = (CatCorrectPacket) driver.packets().get(driver.packets().size() - 1);
        assertEquals(z, back.z(), 1e-9);
        assertEquals(z, cat.m_20189_(), 1e-9);
        // Turning from 179 to -179 is a two-degree turn.
        assertTrue(CatDriving.accept(driver, new CatDrivePacket(id, x, y, z, -179, 0, false)));
        // The server keeps the yaw continuous: 179 plus a two-degree turn gives 181, not -179.
        assertEquals(181, cat.m_146908_(), 1e-3);
        // An intent not renewed runs out.
        for (int i = 0; i < 5; i++) GAME.server().tick();
        assertEquals(0, cat.driving());
    }
}
