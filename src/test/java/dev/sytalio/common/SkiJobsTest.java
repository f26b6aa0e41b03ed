/*
 * Plays each ski job from the player's first action to what the player and anyone watching see,
 * all on one shared server level. The jobs are using boards and skis, flipping stance, the curios
 * key, sending poses and crashing, repairing at the anvil, wear, softer landings and travel down a
 * slope. Each test joins its players at its own coordinates and builds any stone or snow it needs.
 * In finally it removes its players and undoes any global link or handler it set. Results are read
 * on the server: SkiData state, translatable messages a player received, and the newest
 * SkiSyncPacket sent to one player about another.
 */
package dev.sytalio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.sytalio.SytaLio;
import dev.sytalio.client.SkiController;
import dev.sytalio.item.BoardItem;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.SkiPosePacket;
import dev.sytalio.net.SkiSyncPacket;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.Plant;
import dev.sytalio.ski.SkiRules;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;

/** The ski jobs S1–S9, each from where a player starts it to what the player sees. */
class SkiJobsTest {

    /**
     * Booted once for the class. LEVEL is the level fetched with Level.f_46428_, and every test
     * builds in it and joins players to it.
     */
    private static final StandInLauncher GAME = StandInLauncher.boot();
    private static final ServerLevel LEVEL = GAME.server().m_129880_(Level.f_46428_);

    /**
     * Creates a server player at the spot and places it on the server's player list, so it
     * receives messages and packets. Each test pairs this with leave in its finally.
     */
    private static ServerPlayer join(double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(GAME.server(), LEVEL, new GameProfile(UUID.randomUUID(), "skier"));
        player.m_6027_(x, y, z);
        GAME.server().m_6846_().placeNewPlayer(player);
        return player;
    }

    private static void leave(ServerPlayer... players) {
        // Removes each player from the player list. Calling it in finally means a failed assertion
        // leaves no player behind for the next test.
        for (ServerPlayer player : players) GAME.server().m_6846_().m_11286_(player);
    }

    private static void use(ServerPlayer player) {
        // Runs the main-hand stack's use the way the player would. The mod's item code then
        // decides whether to clip on, swap, flip stance or refuse.
        player.m_21205_().m_41682_(LEVEL, player, InteractionHand.MAIN_HAND);
    }

    /**
     * True when any message the player received is translatable with the key message.sytalio. plus
     * the given key. Matching the key, not the text, keeps the check independent of language.
     */
    private static boolean heard(ServerPlayer player, String key) {
        return player.messages().stream().anyMatch(m -> m.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().equals("message.sytalio." + key));
    }

    /**
     * Picks the newest SkiSyncPacket sent to one player that is about another's entity id, or null
     * when none was sent. Later syncs carry the current state, so the last one is used.
     */
    private static SkiSyncPacket lastSync(ServerPlayer to, ServerPlayer about) {
        List<SkiSyncPacket> syncs = to.packets().stream().filter(p -> p instanceof SkiSyncPacket s
                && s.entityId() == about.m_19879_()).map(p -> (SkiSyncPacket) p).toList();
        return syncs.isEmpty() ? null : syncs.get(syncs.size() - 1);
    }

    @Test
    void s1UseClipsOnTakesOffSwapsAndRefuses() {
        // The friend three blocks away must receive the skier's syncs too, which shows gear
        // changes reach watchers as well as the skier.
        ServerPlayer skier = join(1000.5, 64, 1000.5);
        ServerPlayer friend = join(1003.5, 64, 1000.5);
        try {
            skier.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKIS.get()));
            use(skier);
            assertEquals(Gear.SKIS, SkiData.visual(skier).gear());
            assertTrue(heard(skier, "clipped_on"));
            assertEquals(Gear.SKIS, lastSync(skier, skier).gear(), "the skier's client hears of the gear");
            assertEquals(Gear.SKIS, lastSync(friend, skier).gear(), "and so does the one watching");
            // A board used while on skis swaps in one use.
            skier.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SNOWBOARD.get()));
            use(skier);
            assertEquals(Gear.SNOWBOARD, SkiData.visual(skier).gear());
            // Using the board that is now worn takes it off, and the watcher's newest sync says
            // NONE.
            use(skier);
            assertFalse(SkiData.isClipped(skier));
            assertEquals(Gear.NONE, lastSync(friend, skier).gear());
            // A worn-out board is refused.
            ItemStack worn = new ItemStack(SytaLio.SKIS.get());
            // Damage of DURABILITY - 1 counts as worn out, so use refuses the pair, says worn_out
            // and leaves the player unclipped.
            worn.m_41721_(BoardItem.DURABILITY - 1);
            skier.m_21008_(InteractionHand.MAIN_HAND, worn);
            use(skier);
            assertFalse(SkiData.isClipped(skier));
            assertTrue(heard(skier, "worn_out"));
        } finally {
            leave(skier, friend);
        }
    }

    @Test
    void s1APlayerRefusedTheSkisPermissionIsNotToldTheyClippedOn() {
        ServerPlayer skier = join(1010.5, 64, 1000.5);
        // Denies only the skis node and only for this skier. Every other check goes to the node's
        // default resolver, so the rest of the game behaves as usual.
        PermissionAPI.setHandler(new PermissionAPI.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
                return node.equals(Permissions.SKIS) && player == skier ? (T) Boolean.FALSE
                        : node.getDefaultResolver().resolve(player, player.m_20148_(), context);
            }
        });
        try {
            skier.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKIS.get()));
            use(skier);
            // Refused by permission, the skier must hear no_permission and never clipped_on, so
            // the success message cannot come before the permission check.
            assertFalse(SkiData.isClipped(skier));
            assertTrue(heard(skier, "no_permission"));
            assertFalse(heard(skier, "clipped_on"));
        } finally {
            // PermissionAPI's handler is global to the shared GAME, so the one set above is
            // cleared before later tests.
            PermissionAPI.setHandler(null);
            leave(skier);
        }
    }

    @Test
    void s2SneakUseFlipsTheStanceAndAWornBoardRidesWithIt() {
        ServerPlayer rider = join(1020.5, 64, 1000.5);
        try {
            rider.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SNOWBOARD.get()));
            // A sneaking use flips the board's stance instead of clipping it on.
            rider.m_20260_(true);
            use(rider);
            assertFalse(SkiData.isClipped(rider), "a sneaking use never clips on");
            // The stance is kept on the held stack itself, where BoardItem.goofy reads it.
            assertTrue(BoardItem.goofy(rider.m_21205_()));
            assertTrue(heard(rider, "stance.goofy"));
            rider.m_20260_(false);
            // Used standing, the goofy board clips on and the rider's visual state takes the
            // stance from the stack.
            use(rider);
            assertTrue(SkiData.visual(rider).goofy());
            rider.m_20260_(true);
            // A sneaking use while the board is worn flips it back to regular. The change reaches
            // both the visual state and the rider's own sync, not only the stack.
            use(rider);
            assertEquals(Gear.SNOWBOARD, SkiData.visual(rider).gear());
            assertFalse(SkiData.visual(rider).goofy(), "the worn board rides regular now");
            assertFalse(lastSync(rider, rider).goofy());
            assertTrue(heard(rider, "stance.regular"));
        } finally {
            leave(rider);
        }
    }

    @Test
    @Tag("with-mods")
    void s3TheSkiKeyClipsOnThePairInTheCuriosSlotOrTakesItOff() {
        ServerPlayer skier = join(1030.5, 64, 1000.5);
        // Packets the client sends go to skier, so the key pressed on the client acts on this
        // server player.
        NetworkRegistry.setLocalPlayer(skier);
        Minecraft.m_91087_().f_91074_ = new LocalPlayer(new ClientLevel(Level.f_46428_), new GameProfile(UUID.randomUUID(), "me"));
        try {
            // With the curios slot empty, the key can only answer no_skis_in_slot.
            pressToggleKey();
            assertTrue(heard(skier, "no_skis_in_slot"));
            // Puts a pair into the first SKIS curios slot; the next press clips on the pair found
            // there.
            CuriosApi.getCuriosInventory(skier).resolve().orElseThrow()
                    .setEquippedCurio(GearSlots.SKIS, 0, new ItemStack(SytaLio.SKIS.get()));
            pressToggleKey();
            assertEquals(Gear.SKIS, SkiData.visual(skier).gear());
            // Still in the slot, the worn pair is found again and stays on through a tick.
            skier.m_8119_();
            // The pair is still in the slot after a server tick, so it is found again and the
            // player stays clipped on.
            assertTrue(SkiData.isClipped(skier));
            pressToggleKey();
            assertFalse(SkiData.isClipped(skier));
        } finally {
            Minecraft.m_91087_().f_91074_ = null;
            NetworkRegistry.setLocalPlayer(null);
            leave(skier);
        }
    }

    private static KeyMapping key(String name) {
        // Searches the client's key list by name and fails the test if the mod's key is missing.
        for (KeyMapping key : Minecraft.m_91087_().f_91066_.f_92059_) {
            if (key.m_90860_().equals(name)) return key;
        }
        throw new AssertionError(name + " is not registered");
    }

    /** A press of the ski key, then the client's tick. */
    private static void pressToggleKey() {
        KeyMapping toggle = key("key.sytalio.toggle_skis");
        // The key is let go again before the tick, so the tick sees one press and not a held key.
        toggle.m_7249_(true);
        toggle.m_7249_(false);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void s5APoseReachesTheWatchersAndACrashFlingsTheGearAndHurts() {
        // A row of stone at y 63 gives both players ground to stand on at y 64.
        for (int x = 1038; x < 1046; x++) LEVEL.m_46597_(new BlockPos(x, 63, 1040), Blocks.f_50069_.m_49966_());
        ServerPlayer skier = join(1040.5, 64, 1040.5);
        ServerPlayer friend = join(1043.5, 64, 1040.5);
        NetworkRegistry.setLocalPlayer(skier);
        try {
            // Past the protection that follows joining.
            for (int tick = 0; tick < 60; tick++) skier.m_8119_();
            // Once past the joining protection, the crash's damage can be measured.
            skier.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKIS.get()));
            use(skier);
            ItemStack skis = skier.m_21205_();
            skier.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKI_POLES.get()));
            // The poles go to the hand and the skis to the inventory. SkiData must still find the
            // worn pair there.
            skier.m_150109_().m_36054_(skis);
            ItemStack worn = SkiData.wornStack(skier);
            assertNotNull(worn);
            // A pose with yaw 30 and a left plant, sent from the client, must reach the friend as
            // a sync with the same yaw, braking and poles set, and the LEFT plant.
            SkiNetwork.sendPose(new SkiPosePacket(30f, true, false, true, Plant.LEFT, 0f));
            SkiSyncPacket seen = lastSync(friend, skier);
            assertEquals(30f, seen.skiYaw());
            assertTrue(seen.braking() && seen.poles());
            assertEquals(Plant.LEFT, seen.plant());

            float health = skier.m_21223_();
            // A crashed pose with 1.5 in its last place ends the ride. The gear comes off, the
            // skis and poles are both flung, and the health drops by exactly
            // SkiRules.crashDamage(1.5f).
            SkiNetwork.sendPose(new SkiPosePacket(30f, false, true, false, Plant.NONE, 1.5f));
            assertFalse(SkiData.isClipped(skier), "the crash takes the gear off");
            assertTrue(SkiData.visual(skier).crashed());
            assertTrue(lastSync(friend, skier).crashed());
            assertTrue(worn.m_41619_() && skier.m_21205_().m_41619_(), "skis and poles are flung");
            // Two item entities in the box: the flung skis and the flung poles.
            assertEquals(2, LEVEL.m_45976_(ItemEntity.class, new AABB(1035, 60, 1035, 1046, 70, 1046)).size());
            assertEquals(health - SkiRules.crashDamage(1.5f), skier.m_21223_(), 1e-4);
            // The rider gets up after the knock-down.
            for (int tick = 0; tick < 30; tick++) skier.m_8119_();
            // Thirty ticks after the knock-down, the crashed flag has cleared on the server and in
            // the friend's newest sync.
            assertFalse(SkiData.visual(skier).crashed());
            assertFalse(lastSync(friend, skier).crashed());
        } finally {
            NetworkRegistry.setLocalPlayer(null);
            // Removes the flung items from the box so none stay in the shared level.
            for (ItemEntity item : LEVEL.m_45976_(ItemEntity.class, new AABB(1035, 60, 1035, 1046, 70, 1046))) item.m_146870_();
            leave(skier, friend);
        }
    }

    @Test
    void s7IronRepairsAQuarterAnIngotAndTwoShovelsAreRefused() {
        ServerPlayer smith = join(1050.5, 64, 1000.5);
        try {
            // The anvil becomes the smith's open menu, so its result slot is worked out for this
            // player.
            AnvilMenu anvil = new AnvilMenu(1, smith.m_150109_());
            smith.f_36096_ = anvil;
            ItemStack skis = new ItemStack(SytaLio.SKIS.get());
            // Damage 300 repaired by two ingots, each worth DURABILITY / 4, should give 300 - 2 *
            // (DURABILITY / 4). The second reading must be 2, one for each ingot.
            skis.m_41721_(300);
            anvil.m_38853_(0).m_5852_(skis);
            anvil.m_38853_(1).m_5852_(new ItemStack(Items.f_42416_, 2));
            ItemStack out = anvil.m_38853_(2).m_7993_();
            assertEquals(300 - 2 * (BoardItem.DURABILITY / 4), out.m_41773_());
            assertEquals(2, anvil.m_39028_());

            ItemStack rake = new ItemStack(SytaLio.SNOW_RAKE.get());
            rake.m_41721_(1);
            anvil.m_38853_(0).m_5852_(rake);
            // A rake at damage 1 needs only one of the five ingots. The result is fully repaired
            // and the reading is 1, not 5.
            anvil.m_38853_(1).m_5852_(new ItemStack(Items.f_42416_, 5));
            assertEquals(0, anvil.m_38853_(2).m_7993_().m_41773_());
            assertEquals(1, anvil.m_39028_());

            ItemStack shovel = new ItemStack(SytaLio.SNOW_SHOVEL.get());
            shovel.m_41721_(10);
            anvil.m_38853_(0).m_5852_(shovel);
            anvil.m_38853_(1).m_5852_(new ItemStack(SytaLio.SNOW_SHOVEL.get()));
            // Two shovels give an empty result, so combining two of them is refused.
            assertTrue(anvil.m_38853_(2).m_7993_().m_41619_(), "two shovels are refused");
        } finally {
            // Puts the smith's own inventory menu back before leaving.
            smith.f_36096_ = smith.f_36095_;
            leave(smith);
        }
    }

    /** Stands the player at (x, y, z) on the ground, at rest, and runs one tick of the player. */
    private static void tickAt(ServerPlayer player, double x, double y, double z) {
        // Each call moves the player to a new spot at rest on the ground before ticking. Wear and
        // step height are then judged for that spot alone.
        player.m_7678_(x, y, z, 0f, 0f);
        player.m_20334_(0, 0, 0);
        player.m_6853_(true);
        player.m_9240_();
    }

    @Test
    void s6GearWearsOffSnowComesOffAndRaisesTheStepAndASlopeSoftensTheLanding() {
        // Stone at y 63 from x 1060 to 1063 is the rocky ground the wear checks ride over.
        for (int x = 1060; x < 1064; x++) LEVEL.m_46597_(new BlockPos(x, 63, 1060), Blocks.f_50069_.m_49966_());
        // A snow slope, one block down every two along z, as in SkiGameTests.
        for (int z = 0; z < 30; z++) for (int x = 1100; x < 1105; x++) {
            // Integer division puts rows 0 and 1 at y 65, rows 2 and 3 at 64, and so on down to
            // row 29 at 51. Snow fills the two blocks below each row's y.
            int y = 65 - z / 2;
            LEVEL.m_46597_(new BlockPos(x, y - 1, 1100 + z), Blocks.f_50127_.m_49966_());
            LEVEL.m_46597_(new BlockPos(x, y - 2, 1100 + z), Blocks.f_50127_.m_49966_());
        }
        ServerPlayer skier = join(1060.5, 64, 1060.5);
        try {
            ItemStack skis = new ItemStack(SytaLio.SKIS.get());
            skier.m_21008_(InteractionHand.MAIN_HAND, skis);
            use(skier);
            tickAt(skier, 1060.5, 64, 1060.5);
            var step = skier.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
            // Clipped on, the step height addition reads 0.5.
            assertEquals(0.5, step.m_22135_(), 1e-9, "clipped on, the step rises");
            tickAt(skier, 1061.5, 64, 1060.5);
            // One tick on the next stone block takes the damage from 0 to 4.
            assertEquals(4, skis.m_41773_(), "stone is rocky: four a tick");
            // At DURABILITY - 2, the next wear would pass the worn-out point. The stack stops at
            // DURABILITY - 1 instead of breaking, and the gear comes off with a worn_out message.
            skis.m_41721_(BoardItem.DURABILITY - 2);
            tickAt(skier, 1062.5, 64, 1060.5);
            assertFalse(SkiData.isClipped(skier));
            assertTrue(heard(skier, "worn_out"));
            assertEquals(BoardItem.DURABILITY - 1, skis.m_41773_(), "worn out, not broken");
            assertEquals(0.0, step.m_22135_(), 1e-9, "and the step is back");

            // Out of the inventory, the pair comes off.
            skis.m_41721_(0);
            use(skier);
            // Repaired and clipped on again, the pair is then removed from the hand. The next tick
            // finds no worn pair and clips off.
            skier.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            tickAt(skier, 1062.5, 64, 1060.5);
            assertFalse(SkiData.isClipped(skier));

            // A landing down the slope is softer than the fall; without gear it is not.
            skier.m_21008_(InteractionHand.MAIN_HAND, skis);
            // The same ten-block fall is felt at the full 10 without gear and at most 3 on skis
            // down the slope.
            float bare = landing(skier);
            use(skier);
            float riding = landing(skier);
            assertEquals(10f, bare);
            assertTrue(riding <= 3f, "felt " + riding);

            // At death the gear comes off.
            skier.m_6667_(skier.m_269291_().m_269515_());
            assertFalse(SkiData.isClipped(skier));
            // The skier's own client is told the gear is NONE when the player dies.
            assertEquals(Gear.NONE, lastSync(skier, skier).gear());
        } finally {
            leave(skier);
        }
    }

    /** A ten-block fall from row 2 of the slope to row 22, ten blocks lower; what is felt of it. */
    private static float landing(ServerPlayer skier) {
        // One tick standing on row 2, top y 64, then a move to row 22, top y 54, ten blocks lower
        // and twenty along z.
        tickAt(skier, 1102.5, 64, 1102.5);
        skier.m_7678_(1102.5, 54, 1122.5, 0f, 0f);
        // Forge's fall hook is asked about a fall of 10 with multiplier 1. Element 0 is the
        // distance left once event handlers, such as the mod's softening, have run.
        return ForgeHooks.onLivingFall(skier, 10f, 1f)[0];
    }

    /** The client's own player, known to the client as skiing, whose keys the input event reads. */
    private static final LocalPlayer ME = new LocalPlayer(new ClientLevel(Level.f_46428_), new GameProfile(UUID.randomUUID(), "me"));

    /**
     * A fresh skier's ride of 15 ticks from rest down the slope at (x, row 2) through the travel hook's
     * method, with the movement keys given; at tick 5 the view turns a quarter left. The move made.
     */
    private static Vec3 ride(int x, boolean tuck, float strafe, float forward, boolean poles, boolean freeLook) {
        // Each ride starts with a new player, above the row-2 snow of its own lane of x.
        ServerPlayer skier = join(x + 0.5, 80, 1202.5);
        NetworkRegistry.setLocalPlayer(skier);
        // The client must know ME as wearing skis before the movement input event posted below is
        // used.
        SkiData.clientAccept(new SkiSyncPacket(ME.m_19879_(), Gear.SKIS, "", false, 0f, false, false, false, Plant.NONE));
        KeyMapping look = key("key.sytalio.free_look");
        KeyMapping attack = Minecraft.m_91087_().f_91066_.f_92096_;
        try {
            skier.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKIS.get()));
            use(skier);
            // For poling, the poles take the hand and the skis go to the inventory, as in the
            // crash test.
            if (poles) {
                ItemStack skis = skier.m_21205_();
                skier.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKI_POLES.get()));
                skier.m_150109_().m_36054_(skis);
            }
            // Position and facing are reset after use, and the player is marked on the ground, so
            // each ride starts from rest at yaw 0.
            skier.m_7678_(x + 0.5, 80, 1202.5, 0f, 0f);
            skier.m_6853_(true);
            skier.m_20260_(tuck);
            Input input = new Input();
            input.f_108566_ = strafe;
            input.f_108567_ = forward;
            // The movement keys reach the mod through this client event on ME; sneaking set above
            // gives the tuck.
            MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(ME, input));
            look.m_7249_(freeLook);
            Vec3 start = skier.m_20182_();
            for (int tick = 0; tick < 15; tick++) {
                // At tick 5 the view turns to yaw 90. With free look held the course must ignore
                // it; without free look the view steers.
                if (tick == 5) skier.m_146922_(90f);
                // Attack is down only every fourth tick while poling, which gives pushes at ticks
                // 0, 4, 8 and 12.
                attack.m_7249_(poles && tick % 4 == 0);
                // Each call runs one tick of the ski controller's travel directly on the server
                // player.
                SkiController.travel(skier);
            }
            return skier.m_20182_().m_82546_(start);
        } finally {
            look.m_7249_(false);
            attack.m_7249_(false);
            // An empty Input and a NONE sync for ME are sent, so nothing is carried into the next
            // ride.
            MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(ME, new Input()));
            SkiData.clientAccept(new SkiSyncPacket(ME.m_19879_(), Gear.NONE, "", false, 0f, false, false, false, Plant.NONE));
            NetworkRegistry.setLocalPlayer(null);
            leave(skier);
        }
    }

    @Test
    void s4TravelCarriesASkierDownhillTuckedBrakingTurningPolingAndLookingAround() {
        // A snow slope down along z, one block every two.
        for (int z = 0; z < 40; z++) for (int x = 1200; x < 1260; x++) {
            // Rows 0 to 39 fill y 78 - z / 2 and the block above it, across x 1200 to 1259, so
            // every lane gets the same slope.
            int y = 78 - z / 2;
            LEVEL.m_46597_(new BlockPos(x, y, 1200 + z), Blocks.f_50127_.m_49966_());
            LEVEL.m_46597_(new BlockPos(x, y + 1, 1200 + z), Blocks.f_50127_.m_49966_());
        }
        // The lanes are ten blocks apart so the riders don't share ground. The last argument is
        // free look, left off only for the looking ride.
        Vec3 plain = ride(1205, false, 0f, 0f, false, true);
        Vec3 tucked = ride(1215, true, 0f, 0f, false, true);
        Vec3 braking = ride(1225, false, 0f, -1f, false, true);
        Vec3 edging = ride(1235, false, 1f, 0f, false, true);
        Vec3 poled = ride(1245, false, 0f, 0f, true, true);
        Vec3 looking = ride(1255, false, 0f, 0f, false, false);
        // z must gain more than 1 while y falls. With free look held, x stays within 0.05 even
        // though the view turned at tick 5.
        assertTrue(plain.f_82481_ > 1 && plain.f_82480_ < 0, "downhill: " + plain);
        assertTrue(Math.abs(plain.f_82479_) < 0.05, "free look leaves the course alone: " + plain);
        assertTrue(tucked.f_82481_ > plain.f_82481_, "tucked is faster: " + tucked);
        assertTrue(braking.f_82481_ < plain.f_82481_, "braking is slower: " + braking);
        assertTrue(Math.abs(edging.f_82479_) > 0.2, "the edge keys turn: " + edging);
        assertTrue(poled.f_82481_ > plain.f_82481_, "poles push: " + poled);
        assertTrue(Math.abs(looking.f_82479_) > 0.2, "without free look the view steers: " + looking);
    }

    @Test
    void posesFromTheUnclippedOrWithNoYawAreRefusedAndACrashCountsOnceAndNeverInCreative() {
        ServerPlayer skier = join(1300.5, 64, 1000.5);
        ServerPlayer friend = join(1303.5, 64, 1000.5);
        NetworkRegistry.setLocalPlayer(skier);
        try {
            for (int tick = 0; tick < 60; tick++) skier.m_8119_();
            // Before clipping on, a pose is not relayed, so the friend has received no sync about
            // the skier at all.
            SkiNetwork.sendPose(new SkiPosePacket(10f, true, false, false, Plant.NONE, 0f));
            assertEquals(null, lastSync(friend, skier), "an unclipped rider's pose is not relayed");
            skier.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKIS.get()));
            use(skier);
            // A NaN yaw is rejected outright by acceptPose.
            assertFalse(SkiData.acceptPose(skier, new SkiPosePacket(Float.NaN, false, false, false, Plant.NONE, 0f)));
            // A run of crashed poses in creative flings nothing and hurts no one.
            skier.m_143403_(GameType.CREATIVE);
            // In creative, a crashed pose leaves the gear on.
            SkiNetwork.sendPose(new SkiPosePacket(10f, false, true, false, Plant.NONE, 3f));
            assertTrue(SkiData.isClipped(skier));
            skier.m_143403_(GameType.SURVIVAL);
            // Back in survival the crashed flag is still set. With no new change from not crashed
            // to crashed, nothing happens.
            SkiNetwork.sendPose(new SkiPosePacket(10f, false, true, false, Plant.NONE, 3f));
            assertTrue(SkiData.isClipped(skier), "still the same crash: no new edge");
            // A pose without the crash clears the flag, so the next crashed pose counts as a new
            // crash.
            SkiNetwork.sendPose(new SkiPosePacket(10f, false, false, false, Plant.NONE, 0f));
            float health = skier.m_21223_();
            SkiNetwork.sendPose(new SkiPosePacket(10f, false, true, false, Plant.NONE, 1.5f));
            // The crashed pose is sent twice, but the gear comes off and damage is taken only
            // once.
            SkiNetwork.sendPose(new SkiPosePacket(10f, false, true, false, Plant.NONE, 1.5f));
            assertFalse(SkiData.isClipped(skier));
            assertEquals(health - SkiRules.crashDamage(1.5f), skier.m_21223_(), 1e-4, "hurt once");
        } finally {
            NetworkRegistry.setLocalPlayer(null);
            for (ItemEntity item : LEVEL.m_45976_(ItemEntity.class, new AABB(1295, 50, 995, 1306, 70, 1006))) item.m_146870_();
            leave(skier, friend);
        }
    }

    @Test
    @Tag("with-mods")
    void theSkiKeyDoesNothingForTheDeadOrSpectatorsAndRefusesAWornPairAndACopyOfTheWornPairTakesItOff() {
        ServerPlayer skier = join(1310.5, 64, 1000.5);
        try {
            ItemStack worn = new ItemStack(SytaLio.SKIS.get());
            worn.m_41721_(BoardItem.DURABILITY - 1);
            // A worn-out pair in the curios slot is refused by the toggle with worn_out.
            CuriosApi.getCuriosInventory(skier).resolve().orElseThrow().setEquippedCurio(GearSlots.SKIS, 0, worn);
            SkiToggle.toggle(skier);
            assertTrue(heard(skier, "worn_out"));
            // Once repaired, the pair is still ignored by a spectator's toggle. Back in survival
            // the same toggle clips it on.
            worn.m_41721_(0);
            skier.m_143403_(GameType.SPECTATOR);
            SkiToggle.toggle(skier);
            assertFalse(SkiData.isClipped(skier));
            skier.m_143403_(GameType.SURVIVAL);
            SkiToggle.toggle(skier);
            assertTrue(SkiData.isClipped(skier));
            // Used in the hand, a copy of the worn pair (same id) takes it off.
            skier.m_21008_(InteractionHand.MAIN_HAND, worn.m_41777_());
            use(skier);
            assertFalse(SkiData.isClipped(skier));
            // After death the toggle clips nothing on, even with the repaired pair still in the
            // slot.
            skier.m_6667_(skier.m_269291_().m_269515_());
            SkiToggle.toggle(skier);
            assertFalse(SkiData.isClipped(skier), "the dead clip nothing on");
        } finally {
            leave(skier);
        }
    }
}
