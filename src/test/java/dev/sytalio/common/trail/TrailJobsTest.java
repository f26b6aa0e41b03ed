/*
 * Drives the trail tool, the trail map, the wall board and the stacked trail signs end to end on
 * one shared server level, and checks the outcome through the messages and packets a player
 * received, the client's current screen, and what rendering recorded. Every test joins its own
 * players at its own coordinates, far from the other tests, because LEVEL and TrailData live for
 * the whole class. Each test undoes its trails and players in a finally block. Tests that look at
 * the client call client(player) before acting, so screens opened by the server land in the
 * Minecraft instance, and closeClient() undoes that. refusing() swaps the permission handler
 * around a single action.
 */
package dev.sytalio.common.trail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.sytalio.client.sign.SignScreen;
import dev.sytalio.client.sign.TrailScreen;
import dev.sytalio.client.trail.ClientTerrain;
import dev.sytalio.client.trail.ClientTrails;
import dev.sytalio.client.trail.TrailMapScreen;
import dev.sytalio.common.Permissions;
import dev.sytalio.common.sign.SignRegistry;
import dev.sytalio.common.sign.TrailSignBlockEntity;
import dev.sytalio.common.sign.TrailSignTopBlock;
import dev.sytalio.common.sign.TrailSigns;
import dev.sytalio.common.sign.TrailWallSignBlock;
import dev.sytalio.net.sign.SignEditPacket;
import dev.sytalio.net.trail.TrailManagePacket;
import dev.sytalio.net.trail.TrailMapOpenPacket;
import dev.sytalio.net.trail.TrailsPacket;
import dev.sytalio.sign.Rating;
import dev.sytalio.sign.TrailArrow;
import dev.sytalio.trail.TileGrid;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The trail and sign jobs, each from where a player starts it to what the player sees. */
class TrailJobsTest {

    /**
     * Built once for the class and shared by every test. Blocks, trails and players added here
     * outlive a test unless its finally block removes them, so each test keeps to its own block of
     * coordinates.
     */
    private static final ServerLevel LEVEL = StandInLauncher.boot().server().m_129880_(Level.f_46428_);

    /**
     * Creates a player with a random UUID and the fixed name "skier", hands the coordinates to
     * m_6027_, sets the permission level, and registers the player through placeNewPlayer. The
     * random UUID keeps owners distinct, so cleanup can filter trails by owner. The tests mostly
     * join at level 0 and raise a player's level later only where an operator is needed.
     */
    private static ServerPlayer join(double x, double y, double z, int permission) {
        ServerPlayer player = new ServerPlayer(LEVEL.m_7654_(), LEVEL, new GameProfile(UUID.randomUUID(), "skier"));
        player.m_6027_(x, y, z);
        player.setPermissionLevel(permission);
        LEVEL.m_7654_().m_6846_().placeNewPlayer(player);
        return player;
    }

    /**
     * Counterpart of join. Every test calls it in finally so players never pile up in the shared
     * server's list.
     */
    private static void leave(ServerPlayer player) {
        LEVEL.m_7654_().m_6846_().m_11286_(player);
    }

    /**
     * Reads the newest message only, so it must follow an action that sent one. An empty list
     * throws, and a message whose contents are not translatable fails the cast. The
     * "message.sytalio." prefix is stripped, so "message.sytalio.trail.start" compares as
     * "trail.start".
     */
    private static String lastMessage(ServerPlayer player) {
        List<Component> messages = player.messages();
        return ((TranslatableContents) messages.get(messages.size() - 1).m_214077_()).m_237508_()
                .replace("message.sytalio.", "");
    }

    /**
     * The hit is aimed at Vec3.m_82512_(pos) on the given face. The final false is passed through
     * unchanged.
     */
    private static BlockHitResult hit(BlockPos pos, Direction face) {
        return new BlockHitResult(Vec3.m_82512_(pos), face, pos, false);
    }

    /**
     * Always the main hand and always the UP face, so the item's own use-on-block path runs as it
     * would for a click on a block's top.
     */
    private static UseOnContext use(ServerPlayer player, BlockPos pos) {
        return new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos, Direction.UP));
    }

    /**
     * Gives the tool, signs and boards a solid block to act against at an exact position.
     */
    private static void stone(BlockPos pos) {
        LEVEL.m_46597_(pos, Blocks.f_50069_.m_49966_());
    }

    /**
     * Null when no screen is open; the tests assert null to prove that a screen closed or never
     * opened.
     */
    private static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /**
     * Fails through widget's AssertionError when no button carries that key, so a missing button
     * shows up as a clear failure rather than a null pointer.
     */
    private static void press(String key) {
        widget(Button.class, key).m_5691_();
    }

    /**
     * Walks the current screen's children in order and returns the first one of the type whose
     * translation key matches. A null key takes the first child of the type. A non-null key is
     * read through a Button cast, so keys can only select buttons, and edit boxes are found with a
     * null key. A closed screen makes screen() null and the loop throws.
     */
    @SuppressWarnings("unchecked")
    private static <T> T widget(Class<T> type, String key) {
        for (GuiEventListener child : screen().m_6702_()) {
            if (type.isInstance(child) && (key == null
                    || key.equals(((TranslatableContents) ((Button) child).m_6035_().m_214077_()).m_237508_()))) {
                return (T) child;
            }
        }
        // Names both the type and the key, so a failing lookup says which control was expected.
        throw new AssertionError("no " + type.getSimpleName() + " " + key);
    }

    @Test
    void t1TheToolTracesATrailAndTheScreenSavesIt() {
        // b is a.m_122030_(10) and is accepted as the second point. The later b.m_122030_(30) is
        // refused, so the allowed step lies between those two.
        BlockPos a = new BlockPos(6000, 60, 6000);
        BlockPos b = a.m_122030_(10);
        stone(a);
        stone(b);
        // The player stands between a and b at permission 0, which shows that tracing and saving
        // need no operator level.
        ServerPlayer player = join(6005.5, 61, 6000.5, 0);
        ItemStack tool = new ItemStack(TrailRegistry.TRAIL_TOOL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, tool);
        // Taken before try so the finally block can remove whatever this owner saved, even if an
        // assertion fails midway.
        TrailData data = TrailData.of(LEVEL);
        try {
            // Must come before the tool is used in the air, because that use opens TrailScreen on
            // the client.
            client(player);
            tool.m_41661_(use(player, a));
            assertEquals("trail.start", lastMessage(player));
            // A use in the air with a single point refuses with trail.needs_two instead of opening
            // the naming screen.
            tool.m_41682_(LEVEL, player, InteractionHand.MAIN_HAND);
            assertEquals("trail.needs_two", lastMessage(player));
            tool.m_41661_(use(player, b));
            assertEquals("trail.added", lastMessage(player));
            tool.m_41661_(use(player, b.m_122030_(30)));
            assertEquals("trail.too_far", lastMessage(player));
            // The refused point left no trace: the tool still holds exactly [a, b], in the order
            // they were clicked.
            assertEquals(List.of(a, b), TrailToolItem.pending(tool, LEVEL));

            // Used in the air, the naming screen opens with the two points.
            tool.m_41682_(LEVEL, player, InteractionHand.MAIN_HAND);
            assertInstanceOf(TrailScreen.class, screen());
            // The same button instance is kept and clicked after a name is typed. While the name
            // box is empty, f_93623_ is false.
            Button save = widget(Button.class, "screen.sytalio.trail.save");
            assertTrue(!save.f_93623_, "no name, no save");
            // The padded input is saved as "Eagle Run", so the stored name is trimmed.
            widget(EditBox.class, null).m_94144_("  Eagle Run ");
            // The rating is picked before saving. The saved trail then reads BLACK rather than any
            // default.
            press("screen.sytalio.sign.rating.black");
            save.m_5691_();
            assertNull(screen(), "the screen closed");
            assertEquals("trail.saved", lastMessage(player));
            // The new trail's id is unknown here, so it is found by the owner's UUID. orElseThrow
            // fails the test if nothing was saved.
            Trail saved = data.trails().values().stream()
                    .filter(t -> t.owner().equals(player.m_20148_())).findFirst().orElseThrow();
            assertEquals(List.of("Eagle Run", Rating.BLACK, List.of(a, b)), List.of(saved.name(), saved.rating(), saved.points()));
            // A successful save empties the tool's pending list, so the next trace starts fresh.
            assertEquals(List.of(), TrailToolItem.pending(tool, LEVEL));
        } finally {
            closeClient();
            // The shared TrailData is cleaned by owner, which also catches a trail saved before a
            // later assertion failed.
            data.trails().values().removeIf(t -> t.owner().equals(player.m_20148_()));
            leave(player);
        }
    }

    /** Makes the player's client: a client level and local player, with the player as the network's client. */
    private static LocalPlayer client(ServerPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = new ClientLevel(Level.f_46428_);
        LocalPlayer local = new LocalPlayer(level, player.m_36316_());
        // The local player takes the server player's coordinates, so client-side drawing that
        // depends on position sees the same place.
        local.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        mc.f_91073_ = level;
        mc.f_91074_ = local;
        NetworkRegistry.setLocalPlayer(player);
        return local;
    }

    /**
     * setLocalPlayer(null) sits in finally, so the network is unhooked even if closing the screen
     * throws. The level and player fields are cleared afterwards, leaving Minecraft with no client
     * world for the next test.
     */
    private static void closeClient() {
        Minecraft mc = Minecraft.m_91087_();
        try {
            mc.m_91152_(null);
        } finally {
            NetworkRegistry.setLocalPlayer(null);
        }
        mc.f_91073_ = null;
        mc.f_91074_ = null;
    }

    /**
     * Adds a BLUE trail straight to TrailData with a random id and the owner's UUID, skipping the
     * tool. The caller must remove it by id in its finally block.
     */
    private static Trail trail(ServerPlayer owner, String name, BlockPos... points) {
        Trail trail = new Trail(UUID.randomUUID(), name, Rating.BLUE, owner.m_20148_(), List.of(points));
        TrailData.of(LEVEL).add(trail);
        return trail;
    }

    /**
     * Renders the open screen once into a fresh GuiGraphics at mouse position 0,0 with partial
     * tick 0. Tests then read what that one frame recorded. A screen must be open.
     */
    private static GuiGraphics frame() {
        GuiGraphics graphics = new GuiGraphics();
        screen().m_88315_(graphics, 0, 0, 0f);
        return graphics;
    }

    /**
     * Keeps only the text draws, in draw order, which the caption and ordering checks in the map
     * test depend on.
     */
    private static List<String> texts(GuiGraphics graphics) {
        return graphics.drawn().stream().filter(d -> d instanceof GuiGraphics.Text)
                .map(d -> ((GuiGraphics.Text) d).text()).toList();
    }

    /** Chooses the row of that name in the map's list, as a click on it does. */
    private static void choose(String name) {
        // Searches every selection list on the screen. A row is matched by the string of its
        // m_142172_() component, and the first match gets m_6375_(0, 0, 0) delivered to it.
        for (GuiEventListener child : screen().m_6702_()) {
            if (child instanceof AbstractSelectionList<?> list) {
                for (Object row : list.m_6702_()) {
                    if (((ObjectSelectionList.Entry<?>) row).m_142172_().getString().equals(name)) {
                        ((GuiEventListener) row).m_6375_(0, 0, 0);
                        return;
                    }
                }
            }
        }
        // Reached only when no list holds a row of that name, for instance when the trail never
        // reached the client.
        throw new AssertionError("no row " + name);
    }

    @Test
    void t2HoldingTheToolDrawsThePendingPointsInTheWorld() {
        ServerPlayer player = join(6100.5, 61, 6100.5, 0);
        ItemStack tool = new ItemStack(TrailRegistry.TRAIL_TOOL.get());
        try {
            LocalPlayer local = client(player);
            // Points are added straight through TrailToolItem.click, 10 apart, without the tool in
            // any hand. Only the local player's held copy decides whether anything is drawn.
            TrailToolItem.click(LEVEL, player, tool, new BlockPos(6100, 60, 6100));
            TrailToolItem.click(LEVEL, player, tool, new BlockPos(6110, 60, 6100));
            // These buffers belong to the Minecraft instance and may already hold lines. The count
            // taken first is therefore a baseline, and later checks compare against it.
            MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
            int lines = drawn(buffers, RenderType.m_110504_());
            render(local);
            // With nothing held, a render adds no lines at all.
            assertEquals(lines, drawn(buffers, RenderType.m_110504_()), "nothing held, nothing drawn");
            // The local player holds a copy made by m_41777_. The 48 lines that follow show the
            // copy carries the two pending points.
            local.m_21008_(InteractionHand.MAIN_HAND, tool.m_41777_());
            render(local);
            // Two outlined blocks of 12 edges, two vertices each.
            assertEquals(lines + 48, drawn(buffers, RenderType.m_110504_()));
            // Drawn with the sytalio texture entity/lift_guide, which appears only once there are
            // two points to join.
            assertTrue(drawn(buffers, texture("entity/lift_guide")) > 0, "the guide rail between them");
        } finally {
            closeClient();
            leave(player);
        }
    }

    /**
     * Calls m_109912_ for the type and then counts what buffers.drawn records for it. The count
     * grows across renders, which is why callers compare against an earlier value.
     */
    private static int drawn(MultiBufferSource.BufferSource buffers, RenderType type) {
        buffers.m_109912_(type);
        return buffers.drawn(type).size();
    }

    /**
     * Builds a camera from the local player in its own level and a frustum from an identity matrix
     * and a 2000-wide orthographic box moved to the camera's position. It then posts the
     * AFTER_BLOCK_ENTITIES stage event, where world drawing for the held tool is picked up.
     */
    private static void render(LocalPlayer local) {
        Camera camera = new Camera();
        camera.m_90575_(local.m_9236_(), local, false, false, 0f);
        Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f().ortho(-1000, 1000, -1000, 1000, -1000, 1000));
        frustum.m_113002_(camera.m_90583_().f_82479_, camera.m_90583_().f_82480_, camera.m_90583_().f_82481_);
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES,
                new PoseStack(), 0f, camera, frustum));
    }

    @Test
    void t3TheMapItemAndAWallBoardOpenTheMapButNotForARefusedReader() {
        ServerPlayer player = join(6200.5, 61, 6200.5, 0);
        Trail mine = trail(player, "Lynx Glade", new BlockPos(6200, 60, 6200), new BlockPos(6210, 58, 6205));
        try {
            client(player);
            // Used in the air, the map item opens TrailMapScreen and records
            // TrailMapOpenPacket(null). The trail list is already in ClientTrails by the time the
            // screen exists.
            new ItemStack(TrailRegistry.TRAIL_MAP.get()).m_41682_(LEVEL, player, InteractionHand.MAIN_HAND);
            assertInstanceOf(TrailMapScreen.class, screen());
            assertTrue(ClientTrails.trails().stream().anyMatch(v -> v.id().equals(mine.id())), "the trails came first");
            assertTrue(player.packets().contains(new TrailMapOpenPacket(null)), "opened at no board");
            // The screen is closed between steps, so the next assertInstanceOf shows a fresh
            // opening.
            Minecraft.m_91087_().m_91152_(null);

            // Used, a board on a wall opens the map marked at the board.
            BlockPos wall = new BlockPos(6202, 61, 6202);
            // The board is placed against the wall's NORTH face and ends up at front, which is the
            // position that later uses and packets refer to.
            BlockPos front = wall.m_122012_();
            stone(wall);
            place(player, new ItemStack(TrailRegistry.BOARD_ITEM.get()), wall, Direction.NORTH);
            // An empty hand used on the board opens the map carrying the board's position.
            place(player, ItemStack.f_41583_, front, Direction.NORTH);
            assertInstanceOf(TrailMapScreen.class, screen());
            assertTrue(player.packets().contains(new TrailMapOpenPacket(front)), "opened at the board");
            // The board's spot on the map is a white fill exactly 5 wide.
            assertTrue(frame().drawn().stream().anyMatch(d -> d instanceof GuiGraphics.Fill f
                    && f.colour() == 0xFFFFFFFF && f.x2() - f.x1() == 5), "the board marked");
            Minecraft.m_91087_().m_91152_(null);

            // With TRAILMAP_READ refused, the same use opens nothing and the player hears
            // no_permission instead.
            refusing(Permissions.TRAILMAP_READ, () -> place(player, ItemStack.f_41583_, front, Direction.NORTH));
            assertNull(screen(), "a refused reader sees no map");
            assertEquals("no_permission", lastMessage(player));
        } finally {
            closeClient();
            TrailData.of(LEVEL).remove(mine.id());
            leave(player);
        }
    }

    @Test
    void t4TheMapListsAndDrawsTheTrailsSurveysTheTerrainAndCaptionsThePickedOne() {
        ServerPlayer player = join(6300.5, 61, 6300.5, 0);
        // A 40 by 40 stone floor at y 60, covering x and z from 6290 to 6329, gives the terrain
        // survey something solid under both trails.
        for (int x = 6290; x < 6330; x++) {
            for (int z = 6290; z < 6330; z++) stone(new BlockPos(x, 60, z));
        }
        Trail one = trail(player, "Lynx Glade", new BlockPos(6300, 61, 6300), new BlockPos(6320, 61, 6305));
        Trail two = trail(player, "Owl Run", new BlockPos(6300, 61, 6320), new BlockPos(6320, 61, 6325));
        try {
            client(player);
            new ItemStack(TrailRegistry.TRAIL_MAP.get()).m_41682_(LEVEL, player, InteractionHand.MAIN_HAND);
            // 6300 >> 7 is 49, since 6300 / 128 is about 49.2, so both coordinates fall in tile
            // (49, 49) of the grid. The survey has already arrived when the map-item use returns.
            assertTrue(ClientTerrain.tile(new TileGrid.Tile(6300 >> 7, 6300 >> 7)) != null,
                    "the survey came back");
            GuiGraphics first = frame();
            // When the surveying text is missing, the terrain has been drawn in place of the
            // waiting notice.
            assertTrue(!texts(first).contains("screen.sytalio.trailmap.surveying"), "terrain drawn");
            assertTrue(texts(first).contains("Lynx Glade") && texts(first).contains("Owl Run"), "both named on the map");

            // After a row is picked, the next frame draws that trail's name ahead of the other one
            // and adds a caption that starts with the name and a middle dot.
            choose("Owl Run");
            List<String> drawn = texts(frame());
            String label = drawn.stream().filter(t -> t.equals("Lynx Glade") || t.equals("Owl Run")).findFirst().orElseThrow();
            assertEquals("Owl Run", label, "the picked line's name is placed first");
            assertTrue(drawn.stream().anyMatch(t -> t.startsWith("Owl Run \u00b7")), "its caption: " + drawn);
        } finally {
            closeClient();
            TrailData.of(LEVEL).remove(one.id());
            TrailData.of(LEVEL).remove(two.id());
            leave(player);
        }
    }

    @Test
    void t5TheOwnerRenamesRateAndDeletesFromTheMapAndEveryReaderSeesIt() {
        ServerPlayer owner = join(6400.5, 61, 6400.5, 0);
        // A second reader stands beside the owner. It exists only to receive the updates that
        // every reader is sent.
        ServerPlayer other = join(6401.5, 61, 6400.5, 0);
        Trail trail = trail(owner, "Lynx Glade", new BlockPos(6400, 61, 6400), new BlockPos(6420, 61, 6405));
        TrailData data = TrailData.of(LEVEL);
        try {
            client(owner);
            new ItemStack(TrailRegistry.TRAIL_MAP.get()).m_41682_(LEVEL, owner, InteractionHand.MAIN_HAND);
            choose("Lynx Glade");
            press("screen.sytalio.trailmap.rename");
            // The padded input is stored as "Lynx Run", so renames are trimmed as on first save.
            widget(EditBox.class, null).m_94144_(" Lynx Run ");
            press("screen.sytalio.trail.save_name");
            assertEquals("Lynx Run", data.trails().get(trail.id()).name());
            // Saving a new name returns to the map screen, and the client's trail list already
            // shows the new name.
            assertInstanceOf(TrailMapScreen.class, screen(), "back on the map");
            assertTrue(ClientTrails.trails().stream().anyMatch(v -> v.name().equals("Lynx Run")), "the map updated");
            // The other reader's newest packet is a TrailsPacket whose entry has manage false,
            // because that player is not the owner.
            TrailsPacket seen = (TrailsPacket) other.packets().get(other.packets().size() - 1);
            assertTrue(seen.trails().stream().anyMatch(v -> v.name().equals("Lynx Run") && !v.manage()), "the other reader's too");

            // Re-rating takes two presses: first the map's rerate button, then the rating chosen
            // on the screen it shows.
            press("screen.sytalio.trailmap.rerate");
            press("screen.sytalio.sign.rating.red");
            assertEquals(Rating.RED, data.trails().get(trail.id()).rating());

            // Deletion waits for the confirmation, which is answered with gui.yes. Only then is
            // the trail gone from TrailData and from the client list.
            press("screen.sytalio.trailmap.delete");
            press("gui.yes");
            assertTrue(!data.trails().containsKey(trail.id()));
            assertTrue(ClientTrails.trails().stream().noneMatch(v -> v.id().equals(trail.id())));

            // Another reader may not.
            data.add(trail);
            // The non-owner is refused with trail.not_yours, and the trail stays in TrailData.
            assertTrue(!TrailMaps.manage(other, new TrailManagePacket(trail.id(),
                    TrailManagePacket.Action.DELETE, "", Rating.BLUE)));
            assertEquals("trail.not_yours", lastMessage(other));
            assertTrue(data.trails().containsKey(trail.id()));
        } finally {
            closeClient();
            data.remove(trail.id());
            leave(owner);
            leave(other);
        }
    }

    /**
     * Puts the stack itself into the main hand and routes a use on the given face through the
     * player's f_8941_. Because the caller's stack object is the one in hand, the caller sees
     * counts drop, as with 8 signs down to 5 in the post test.
     */
    private static void place(ServerPlayer player, ItemStack stack, BlockPos against, Direction face) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_7179_(player, LEVEL, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(against), face, against, false));
    }

    /**
     * The cast fails if the position holds some other block entity, so a wrong position shows up
     * at once.
     */
    private static TrailSignBlockEntity sign(BlockPos pos) {
        return (TrailSignBlockEntity) LEVEL.m_7702_(pos);
    }

    /** Sweeps up the sign items lying around the post; returns how many. */
    private static int dropped(BlockPos base) {
        int signs = 0;
        // The search box starts at base's block and is widened by m_82363_(0, 3, 0) and
        // m_82400_(1.5). Only sign items count, summed by stack size. Each one is removed, so a
        // later sweep does not count it again, which the 1 and then 3 in the post test rely on.
        for (ItemEntity item : LEVEL.m_45976_(ItemEntity.class, new AABB(base).m_82363_(0, 3, 0).m_82400_(1.5))) {
            if (item.m_32055_().m_150930_(SignRegistry.ITEM.get())) {
                signs += item.m_32055_().m_41613_();
                item.m_146870_();
            }
        }
        return signs;
    }

    @Test
    void g1APlacedSignOpensItsEditorAndClosingItPrintsTheBoard() {
        BlockPos ground = new BlockPos(6500, 60, 6500);
        stone(ground);
        BlockPos pos = ground.m_7494_();
        ServerPlayer owner = join(6500.5, 61, 6502.5, 0);
        ServerPlayer stranger = join(6501.5, 61, 6502.5, 0);
        try {
            client(owner);
            // Placed on top of the ground block, the sign becomes the standing block at pos, and
            // its editor opens on the placer's client.
            place(owner, new ItemStack(SignRegistry.ITEM.get()), ground, Direction.UP);
            assertEquals(SignRegistry.STANDING.get(), LEVEL.m_8055_(pos).m_60734_());
            assertInstanceOf(SignScreen.class, screen());
            widget(EditBox.class, null).m_94144_("Owl Run");
            press("screen.sytalio.sign.rating.red");
            press("screen.sytalio.sign.arrow.left");
            // Done closes the editor, and by then the board holds the chosen rating, arrow and
            // name.
            press("gui.done");
            assertNull(screen());
            assertEquals(List.of(Rating.RED, TrailArrow.LEFT, "Owl Run"),
                    List.of(sign(pos).board(0).rating(), sign(pos).board(0).arrow(), sign(pos).board(0).name()));

            // Someone else's board is not theirs to open, nor to print.
            stranger.f_8941_.m_7179_(stranger, LEVEL, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    hit(pos, Direction.SOUTH));
            // A stranger's use on the board opens nothing, and applying an edit packet is refused
            // as well.
            assertEquals("sign.not_yours", lastMessage(stranger));
            SignEditPacket edit = new SignEditPacket(pos, 0, Rating.GREEN, TrailArrow.NONE, "Mine");
            assertTrue(!TrailSigns.apply(stranger, edit));
            // Nor from too far, even for the owner; an operator may.
            owner.m_6027_(6530.5, 61, 6500.5);
            assertTrue(!TrailSigns.apply(owner, edit));
            assertEquals("sign.too_far", lastMessage(owner));
            // At permission level 2 the stranger's edit goes through even though the board is not
            // theirs, and the name becomes "Mine".
            stranger.setPermissionLevel(2);
            assertTrue(TrailSigns.apply(stranger, edit));
            assertEquals("Mine", sign(pos).board(0).name());

            // Against a wall's side it hangs there, and opens the same way.
            BlockPos wall = new BlockPos(6504, 61, 6500);
            stone(wall);
            // The first sign's editor is closed, so the assertion after the wall placement sees a
            // newly opened one.
            Minecraft.m_91087_().m_91152_(null);
            owner.m_6027_(6503.5, 61, 6502.5);
            place(owner, new ItemStack(SignRegistry.ITEM.get()), wall, Direction.WEST);
            // A sign placed against the wall's WEST face stands at the wall's western neighbour,
            // with FACING set to WEST.
            assertEquals(Direction.WEST, LEVEL.m_8055_(wall.m_121945_(Direction.WEST)).m_61143_(TrailWallSignBlock.FACING));
            assertInstanceOf(SignScreen.class, screen());
        } finally {
            closeClient();
            leave(owner);
            leave(stranger);
        }
    }

    @Test
    void g2SignsStackOnAPostUpToFourAndComeOffOneAtATime() {
        BlockPos ground = new BlockPos(6600, 60, 6600);
        stone(ground);
        BlockPos base = ground.m_7494_();
        ServerPlayer builder = join(6600.5, 61, 6602.5, 0);
        try {
            // The first sign on the ground becomes the post's base, holding one board.
            place(builder, new ItemStack(SignRegistry.ITEM.get()), ground, Direction.UP);
            // Something solid where the second board's top block goes leaves no room.
            stone(base.m_7494_());
            ItemStack signs = new ItemStack(SignRegistry.ITEM.get(), 8);
            // Later signs go on by using a sign against the side of the base, which adds a board
            // to the same post.
            place(builder, signs, base, Direction.SOUTH);
            assertEquals("sign.no_room", lastMessage(builder));
            // The refusal spent no item. The three placements that follow leave 8 - 3 = 5 signs.
            assertEquals(1, sign(base).boards().size());
            LEVEL.m_46597_(base.m_7494_(), Blocks.f_50016_.m_49966_());
            for (int i = 0; i < 3; i++) place(builder, signs, base, Direction.SOUTH);
            assertEquals(4, sign(base).boards().size());
            assertEquals(5, signs.m_41613_());
            // With four boards, the top block sits at base.m_6630_(2).
            assertTrue(LEVEL.m_8055_(base.m_6630_(2)).m_60734_() instanceof TrailSignTopBlock);
            // A use against the block above the base reaches the same post, which is full at four
            // boards.
            place(builder, signs, base.m_7494_(), Direction.SOUTH);
            assertEquals("sign.full", lastMessage(builder));
            assertEquals(4, sign(base).boards().size());

            // Breaking the top takes one board off and gives it back.
            builder.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Breaking the top removes one board, drops one sign item and clears the top block,
            // leaving three boards.
            builder.f_8941_.m_9280_(base.m_6630_(2));
            assertEquals(3, sign(base).boards().size());
            assertEquals(1, dropped(base));
            assertTrue(LEVEL.m_8055_(base.m_6630_(2)).m_60795_());
            // Destroying the base gives every board back.
            LEVEL.m_46961_(base, true);
            assertTrue(LEVEL.m_8055_(base).m_60795_() && LEVEL.m_8055_(base.m_7494_()).m_60795_());
            assertEquals(3, dropped(base));
        } finally {
            leave(builder);
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void g3ASignIsDrawnAsItsPostAndBoardsWithSymbolArrowAndName() {
        BlockPos ground = new BlockPos(6700, 60, 6700);
        stone(ground);
        BlockPos base = ground.m_7494_();
        ServerPlayer builder = join(6700.5, 61, 6702.5, 0);
        try {
            place(builder, new ItemStack(SignRegistry.ITEM.get()), ground, Direction.UP);
            place(builder, new ItemStack(SignRegistry.ITEM.get()), base, Direction.SOUTH);
            // Board 0 gets a rating, an arrow and a name. Board 1 gets no arrow and an empty name,
            // so the counts below come from board 0 alone.
            sign(base).set(0, Rating.RED, TrailArrow.LEFT, "Owl Run");
            sign(base).set(1, Rating.GREEN, TrailArrow.NONE, "");
            Minecraft mc = Minecraft.m_91087_();
            // The renderer comes from the provider registered for SignRegistry.ENTITY and is
            // called directly, outside any level render.
            BlockEntityRenderer renderer = StandInLauncher.boot().blockEntityRenderers().get(SignRegistry.ENTITY.get())
                    .m_173570_(new BlockEntityRendererProvider.Context(mc.m_167973_(), mc.f_91062_));
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            // The font records every string it has ever drawn, so only the entries after this
            // count belong to this render.
            int names = mc.f_91062_.drawn().size();
            renderer.m_6922_(sign(base), 0f, new PoseStack(), buffers, 0, 0);
            assertTrue(drawn(buffers, texture("entity/trail_wood")) > 0, "the post and planks");
            // Eight vertices means two quads, one board face per board. Each 4 that follows means
            // one quad.
            assertEquals(8, drawn(buffers, texture("entity/trail_board")), "two board faces");
            assertEquals(4, drawn(buffers, texture("sign/symbol_red")));
            assertEquals(4, drawn(buffers, texture("sign/symbol_green")));
            assertEquals(4, drawn(buffers, texture("sign/arrow")), "one arrow");
            // Only "Owl Run" is drawn, so an empty board name draws no text.
            assertEquals(List.of("Owl Run"), mc.f_91062_.drawn().subList(names, mc.f_91062_.drawn().size())
                    .stream().map(d -> d.text()).toList());
        } finally {
            leave(builder);
        }
    }

    /**
     * "sign/arrow" becomes sytalio:textures/sign/arrow.png, matching the path the renderers draw
     * with.
     */
    private static RenderType texture(String path) {
        return RenderType.m_110458_(new ResourceLocation("sytalio", "textures/" + path + ".png"));
    }

    /** Runs the body with one permission node refused to everyone, then puts the default back. */
    private static void refusing(PermissionNode<Boolean> refused, Runnable body) {
        PermissionAPI.setHandler(new PermissionAPI.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T getPermission(ServerPlayer who, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
                // The refused node is matched by identity, so the body must check the very node
                // object held by Permissions. Every other node falls back to its default resolver
                // for that player.
                return node == refused ? (T) Boolean.FALSE : node.getDefaultResolver().resolve(who, who.m_20148_(), context);
            }
        });
        try {
            body.run();
        } finally {
            // Restored in finally, because the bodies passed in may throw failing assertions.
            PermissionAPI.setHandler(null);
        }
    }

    @Test
    void theToolStopsAtSixtyFourTakesBackClearsAndKeepsItsPointsForABlankName() {
        ServerPlayer player = join(6050.5, 61, 6050.5, 0);
        ItemStack tool = new ItemStack(TrailRegistry.TRAIL_TOOL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, tool);
        try {
            // The loop makes 65 clicks, 10 apart from x 6000 to 6640. The first 64 are kept, and
            // the 65th is refused with trail.full.
            for (int i = 0; i <= 64; i++) TrailToolItem.click(LEVEL, player, tool, new BlockPos(6000 + i * 10, 60, 6050));
            assertEquals("trail.full", lastMessage(player));
            assertEquals(64, TrailToolItem.pending(tool, LEVEL).size());
            // A blank name saves nothing and keeps the trace for another try.
            assertTrue(!TrailToolItem.save(player, " \u00a7c ", Rating.BLUE));
            assertEquals("trail.needs_name", lastMessage(player));
            assertEquals(64, TrailToolItem.pending(tool, LEVEL).size());
            // Sneaking, a use on a block takes the last point back, a use in the air clears.
            player.m_20260_(true);
            tool.m_41661_(use(player, new BlockPos(6000, 60, 6050)));
            assertEquals("trail.removed_last", lastMessage(player));
            assertEquals(63, TrailToolItem.pending(tool, LEVEL).size());
            tool.m_41682_(LEVEL, player, InteractionHand.MAIN_HAND);
            assertEquals("trail.cleared", lastMessage(player));
            assertEquals(List.of(), TrailToolItem.pending(tool, LEVEL));
            // The messages are counted first, so the next two uses can be shown to send nothing
            // when the tool is empty.
            int said = player.messages().size();
            tool.m_41682_(LEVEL, player, InteractionHand.MAIN_HAND);
            tool.m_41661_(use(player, new BlockPos(6000, 60, 6050)));
            assertEquals(said, player.messages().size(), "an empty tool has nothing to clear or take back");
            // A player refused tracing lays nothing.
            player.m_20260_(false);
            refusing(Permissions.TRAIL_TRACE, () -> tool.m_41661_(use(player, new BlockPos(6000, 60, 6050))));
            assertEquals("no_permission", lastMessage(player));
            assertEquals(List.of(), TrailToolItem.pending(tool, LEVEL));
        } finally {
            leave(player);
        }
    }

    @Test
    void aBoardNeedsAWallAndPermissionAndFallsWhenItsWallGoes() {
        BlockPos wall = new BlockPos(6250, 61, 6250);
        stone(wall);
        BlockPos front = wall.m_122012_();
        ServerPlayer player = join(6250.5, 61, 6247.5, 0);
        try {
            // A floor block three along from the wall and one lower. Using the board on its UP
            // face must leave the space above it empty.
            BlockPos floor = wall.m_122030_(3).m_7495_();
            stone(floor);
            place(player, new ItemStack(TrailRegistry.BOARD_ITEM.get()), floor, Direction.UP);
            assertTrue(LEVEL.m_8055_(floor.m_7494_()).m_60795_(), "no board on a floor");
            // Without TRAILMAP_PLACE, placing against the wall's NORTH face also leaves front
            // empty.
            refusing(Permissions.TRAILMAP_PLACE,
                    () -> place(player, new ItemStack(TrailRegistry.BOARD_ITEM.get()), wall, Direction.NORTH));
            assertTrue(LEVEL.m_8055_(front).m_60795_(), "placed without permission");
            place(player, new ItemStack(TrailRegistry.BOARD_ITEM.get()), wall, Direction.NORTH);
            assertEquals(TrailRegistry.BOARD.get(), LEVEL.m_8055_(front).m_60734_());
            // Once the wall block is replaced, the board at front is gone too, because the board
            // cannot stay without its wall.
            LEVEL.m_46597_(wall, Blocks.f_50016_.m_49966_());
            assertTrue(LEVEL.m_8055_(front).m_60795_(), "the board hangs on nothing");
        } finally {
            leave(player);
        }
    }

    @Test
    void aRefusedReaderGetsNoTrailsNoTerrainAndChangesNothing() {
        ServerPlayer owner = join(6260.5, 61, 6260.5, 0);
        Trail trail = trail(owner, "Lynx Glade", new BlockPos(6260, 61, 6260), new BlockPos(6270, 61, 6265));
        // Packets sent by joining are counted first, so the refused calls can be shown to send
        // nothing at all.
        int joined = owner.packets().size();
        try {
            // Under refusal, the survey request sends nothing and the DELETE is turned down, so
            // the trail is still in TrailData.
            refusing(Permissions.TRAILMAP_READ, () -> {
                TerrainService.request(owner, Map.of());
                assertTrue(!TrailMaps.manage(owner, new TrailManagePacket(trail.id(),
                        TrailManagePacket.Action.DELETE, "", Rating.BLUE)));
            });
            assertEquals(joined, owner.packets().size(), "nothing was sent");
            assertTrue(TrailData.of(LEVEL).trails().containsKey(trail.id()));
            // Allowed, the first request is answered and one straight after it is not.
            TerrainService.request(owner, Map.of());
            int answered = owner.packets().size();
            assertTrue(answered > 0, "the survey was answered");
            TerrainService.request(owner, Map.of());
            assertEquals(answered, owner.packets().size(), "asked again within the cooldown");
        } finally {
            TrailData.of(LEVEL).remove(trail.id());
            leave(owner);
        }
    }

    @Test
    void aLooseTopBlockGoesOnUseCreativeKeepsItsSignAndAnAdventurerAddsOrPrintsNothing() {
        BlockPos ground = new BlockPos(6800, 60, 6800);
        stone(ground);
        BlockPos base = ground.m_7494_();
        ServerPlayer builder = join(6800.5, 61, 6802.5, 0);
        try {
            BlockPos loose = new BlockPos(6805, 61, 6800);
            // A top block is set with no post below it. Any use on it clears it.
            LEVEL.m_46597_(loose, SignRegistry.TOP.get().m_49966_());
            builder.f_8941_.m_7179_(builder, LEVEL, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    hit(loose, Direction.SOUTH));
            assertTrue(LEVEL.m_8055_(loose).m_60795_(), "a top block with no post is cleared");

            // In creative, a one-sign stack places both the base and a second board and still
            // holds one sign.
            builder.m_143403_(GameType.CREATIVE);
            ItemStack signs = new ItemStack(SignRegistry.ITEM.get(), 1);
            place(builder, signs, ground, Direction.UP);
            place(builder, signs, base, Direction.SOUTH);
            assertEquals(2, sign(base).boards().size());
            assertEquals(1, signs.m_41613_(), "creative keeps its sign");
            // A creative break takes the board off and gives nothing back.
            builder.f_8941_.m_9280_(base.m_7494_());
            assertEquals(1, sign(base).boards().size());
            assertEquals(0, dropped(base));
            // In adventure mode, the owner can neither add a board nor print one, and
            // TrailSigns.apply returns false.
            builder.m_143403_(GameType.ADVENTURE);
            place(builder, signs, base, Direction.SOUTH);
            assertEquals(1, sign(base).boards().size());
            assertTrue(!TrailSigns.apply(builder, new SignEditPacket(base, 0, Rating.RED, TrailArrow.NONE, "x")));
        } finally {
            // The base is cleared and nearby sign items are swept, so nothing from this post stays
            // in the shared level.
            LEVEL.m_46597_(base, Blocks.f_50016_.m_49966_());
            dropped(base);
            leave(builder);
        }
    }

    @Test
    void loggingOutForgetsTheTrailsAndTheTerrain() {
        ServerPlayer reader = join(6810.5, 61, 6810.5, 0);
        Trail trail = trail(reader, "Lynx Glade", new BlockPos(6810, 61, 6810), new BlockPos(6820, 61, 6815));
        try {
            client(reader);
            // Opening the map directly fills both the client's trail list and its terrain. Posting
            // LoggingOut for the local player then empties both.
            TrailMaps.open(reader, null);
            assertTrue(!ClientTrails.trails().isEmpty() && !ClientTerrain.have().isEmpty());
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(
                    Minecraft.m_91087_().f_91074_));
            assertTrue(ClientTrails.trails().isEmpty() && ClientTerrain.have().isEmpty(), "logging out forgets");
        } finally {
            closeClient();
            TrailData.of(LEVEL).remove(trail.id());
            leave(reader);
        }
    }
}
