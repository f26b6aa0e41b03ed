/*
 * Draws a 3-D map of the trails and lifts the client knows about, with a selectable side list on
 * the left and a caption about the current selection underneath. Data comes from ClientTrails,
 * ClientLifts and ClientTerrain. The tick handler compares their generation counters with the ones
 * last seen, refills the list and throws away the cached MapScene, and the render pass then
 * rebuilds the scene lazily through scene(). The view state (yaw, tilt, zoom, pan) is shared by
 * the buttons, keys, drags and scroll, and each frame turns it into a MapCamera that is used both
 * for drawing and for picking lines under the cursor. The selection is a single UUID that select()
 * pushes to the scene, the list and the manage buttons; rename, rerate and delete open sub-screens
 * that send a TrailManagePacket to the server.
 */
package dev.sytalio.client.trail;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.sytalio.client.lift.ClientLifts;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.trail.TrailManagePacket;
import dev.sytalio.net.trail.TrailMapOpenPacket;
import dev.sytalio.net.trail.TrailsPacket;
import dev.sytalio.sign.Rating;
import dev.sytalio.trail.MapCamera;
import dev.sytalio.trail.MapNames;
import dev.sytalio.trail.MapView;
import dev.sytalio.trail.Palette;
import dev.sytalio.trail.Point;
import dev.sytalio.trail.TrailTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The trail map: a 3-D view of the resort's terrain, lifts and trails, with a list of them on the left
 * and details of the selected one in a caption under the map.
 */
public final class TrailMapScreen extends Screen {

    /**
     * Width of the left panel in pixels. It also sets where the map starts, the Done button's
     * width and the list's row and scrollbar positions.
     */
    private static final int LIST_WIDTH = 124;
    /** Height of the caption strip under the map. */
    private static final int BAR = 26;
    /**
     * Background colour of the map viewport behind the terrain.
     */
    private static final int PAPER = 0xFFEFE6CF;

    /**
     * Block position from the open packet, or null. When set, it is passed to MapScene and marked
     * with a white square.
     */
    private final @Nullable BlockPos board;

    /**
     * Built lazily by scene() and dropped by closeScene(); null means the next frame builds a new
     * one from the current client data.
     */
    private MapScene scene;
    private ThingList list;

    // ---- view ----

    private double yaw;
    /**
     * Changed only through MapView.clampTilt, except the top-down button, which jumps straight to
     * MapView.MAX_TILT.
     */
    private double tilt = MapView.DEFAULT_TILT;
    /**
     * Multiplies the fit scale computed in camera(); buttons, keys and the scroll wheel keep it
     * between 0.3 and 8.
     */
    private double zoom = 1.0;
    /**
     * Offsets added to the scene centre on x and z; only pan() changes them.
     */
    private double panX;
    private double panZ;
    /**
     * Makes defaultYaw() run only for the first scene built, so later rebuilds keep the user's
     * rotation.
     */
    private boolean viewSet;

    /**
     * Id of the selected trail or lift; both kinds share this one field.
     */
    private @Nullable UUID selected;

    // ---- rebuild bookkeeping ----

    private int terrainGeneration = -1;
    /**
     * Last ClientTrails generation handled. Starting at -1 makes the first tick refill the list
     * unless the counter itself is -1.
     */
    private int trailGeneration = -1;
    /**
     * Tick counter driving both the terrain polling interval and the rebuild throttle.
     */
    private int ticks;
    /**
     * Terrain requests sent since init, including the first one; polling stops at 40.
     */
    private int requests;
    /**
     * Requests sent since terrain last changed; polling stops once it reaches 3.
     */
    private int quiet;
    /**
     * Tick of the last scene build or trail change; terrain rebuilds wait until 8 ticks have
     * passed since it.
     */
    private int lastRebuild;

    // ---- drag ----

    private double dragged;
    /**
     * Set only when a press lands on the map and no widget took it; dragged sums |dx|+|dy| so
     * release can tell a click from a drag.
     */
    private boolean dragging;

    /**
     * Shown and enabled only while the selection is a trail whose view has the manage flag set.
     */
    private Button rename;
    private Button rerate;
    private Button delete;

    /**
     * Private; instances come only from open().
     */
    private TrailMapScreen(@Nullable BlockPos board) {
        super(Component.m_237115_("screen.sytalio.trailmap.title"));
        this.board = board;
    }

    /**
     * Replaces the current screen with a new map for the board position carried by the packet.
     */
    public static void open(TrailMapOpenPacket msg) {
        Minecraft.m_91087_().m_91152_(new TrailMapScreen(msg.board()));
    }

    /** Left edge of the map viewport, just right of the list panel. */
    private int mapLeft() {
        // Leaves a 4-pixel gap between the list panel and the map.
        return LIST_WIDTH + 4;
    }

    private int mapBottom() {
        // Reserves BAR (26) pixels at the bottom for the caption strip and the manage buttons.
        return f_96544_ - BAR;
    }

    @Override
    protected void m_7856_() {
        // The Done button sits under the list panel, matching the 28 pixels the list leaves free
        // at the bottom.
        list = m_142416_(new ThingList());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(4, f_96544_ - 22, LIST_WIDTH - 4, 20).m_253136_());

        // Camera controls down the right edge.
        int x = f_96543_ - 66;
        // Camera buttons stack 18 pixels apart, are 16 tall, and are 62 wide at width-66, leaving
        // a 4-pixel right margin.
        int y = 6;
        // Parallel to actions: index i pairs a translation key suffix with its action, so a new
        // button needs an entry in both arrays.
        String[] labels = {"turn_left", "turn_right", "tilt_up", "tilt_down", "zoom_in", "zoom_out", "top_down"};
        // Zoom steps by 1.25 and is capped; from 1.0, ten presses give 9.31, which is held at 8.
        Runnable[] actions = {
                () -> yaw -= 15,
                () -> yaw += 15,
                () -> tilt = MapView.clampTilt(tilt - 10),
                () -> tilt = MapView.clampTilt(tilt + 10),
                () -> zoom = Math.min(8, zoom * 1.25),
                () -> zoom = Math.max(0.3, zoom / 1.25),
                () -> tilt = MapView.MAX_TILT,
        };
        for (int i = 0; i < labels.length; i++) {
            // Copied into a local so the lambda captures this iteration's action.
            Runnable action = actions[i];
            m_142416_(Button.m_253074_(Component.m_237115_("screen.sytalio.trailmap." + labels[i]),
                            b -> action.run())
                    .m_252987_(x, y + i * 18, 62, 16).m_253136_());
        }

        // Manage buttons are right-aligned in the caption strip at right-52, right-108 and
        // right-164, with 2-pixel gaps; caption() wraps its text at rename's x.
        int right = f_96543_ - 4;
        delete = m_142416_(Button.m_253074_(Component.m_237115_("screen.sytalio.trailmap.delete"),
                        b -> confirmDelete())
                .m_252987_(right - 52, f_96544_ - 23, 52, 20).m_253136_());
        rerate = m_142416_(Button.m_253074_(Component.m_237115_("screen.sytalio.trailmap.rerate"),
                        b -> askRating())
                .m_252987_(right - 108, f_96544_ - 23, 54, 20).m_253136_());
        rename = m_142416_(Button.m_253074_(Component.m_237115_("screen.sytalio.trailmap.rename"),
                        b -> askName())
                .m_252987_(right - 164, f_96544_ - 23, 54, 20).m_253136_());

        // Must come after the three buttons are assigned, because refreshButtons dereferences
        // them.
        fillList();
        refreshButtons();
        // Forces whatever terrain generation currently exists to be handled on the next tick; the
        // request here counts as the first of the 40.
        terrainGeneration = -1;
        ClientTerrain.request();
        requests = 1;
    }

    private void fillList() {
        // Rebuilt from the client caches; a heading appears only when its section has entries.
        list.clear();
        // Copied so the index numbering stays consistent across the loop.
        List<ClientLifts.ClientLine> lifts = new ArrayList<>(ClientLifts.lines());
        if (!lifts.isEmpty()) {
            list.add(new Heading(Component.m_237115_("screen.sytalio.trailmap.lifts")));
        }
        // Lifts are numbered by their position in the lift list.
        for (int i = 0; i < lifts.size(); i++) {
            ClientLifts.ClientLine lift = lifts.get(i);
            // Lift rows use a fixed grey swatch; the number i+1 matches nameOf() and caption().
            list.add(new Thing(lift.id(), 0x00CCCCCC, MapNames.liftLabel(lift.name(), i + 1)));
        }
        if (!ClientTrails.trails().isEmpty()) {
            list.add(new Heading(Component.m_237115_("screen.sytalio.trailmap.trails")));
        }
        for (TrailsPacket.View trail : ClientTrails.trails()) {
            list.add(new Thing(trail.id(), Palette.colour(trail.rating()), trail.name()));
        }
    }

    private @Nullable TrailsPacket.View trail(@Nullable UUID id) {
        // Linear search by id. A null id matches nothing, since equals(null) is false, so the
        // result is null.
        return ClientTrails.trails().stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
    }

    private @Nullable ClientLifts.ClientLine lift(@Nullable UUID id) {
        // Returns null for a null id without querying ClientLifts.
        return id == null ? null : ClientLifts.line(id).orElse(null);
    }

    /**
     * The single place that spreads a selection. When the scene is null it is skipped, and scene()
     * reapplies selected after the rebuild.
     */
    private void select(@Nullable UUID id) {
        selected = id;
        if (scene != null) scene.select(id);
        list.mark(id);
        refreshButtons();
    }

    private void refreshButtons() {
        TrailsPacket.View t = trail(selected);
        // A lift selection, no selection, or a trail without the manage flag hides and disables
        // all three buttons.
        boolean may = t != null && t.manage();
        rename.f_93624_ = may; rerate.f_93624_ = may; delete.f_93624_ = may;
        rename.f_93623_ = may; rerate.f_93623_ = may; delete.f_93623_ = may;
    }

    private void askName() {
        TrailsPacket.View t = trail(selected);
        if (t != null) {
            // Id captured now, so the packet targets this trail even if the selection changes
            // while the dialog is open; the current rating is resent unchanged.
            UUID id = t.id();
            f_96541_.m_91152_(new TrailRenameScreen(this, t.name(),
                    name -> SkiNetwork.sendToServer(
                            new TrailManagePacket(id, TrailManagePacket.Action.RENAME, name, t.rating()))));
        }
    }

    private void askRating() {
        TrailsPacket.View t = trail(selected);
        if (t != null) {
            // A rerate sends an empty name together with the chosen rating.
            UUID id = t.id();
            f_96541_.m_91152_(new TrailRateScreen(this, t.name(), t.rating(),
                    rating -> SkiNetwork.sendToServer(
                            new TrailManagePacket(id, TrailManagePacket.Action.RERATE, "", rating))));
        }
    }

    private void confirmDelete() {
        TrailsPacket.View t = trail(selected);
        if (t != null) {
            UUID id = t.id();
            Rating rating = t.rating();
            // The callback returns to this same screen instance first, then sends DELETE only when
            // confirmed; cancelling just comes back.
            f_96541_.m_91152_(new ConfirmScreen(yes -> {
                f_96541_.m_91152_(this);
                if (yes) SkiNetwork.sendToServer(new TrailManagePacket(id, TrailManagePacket.Action.DELETE, "", rating));
            }, Component.m_237110_("screen.sytalio.trailmap.delete_title", t.name()),
                    Component.m_237115_("screen.sytalio.trailmap.delete_text")));
        }
    }

    @Override
    public void m_86600_() {
        // ticks only grows; the polling interval and the rebuild throttle are measured against it.
        ticks++;
        boolean changed = false;

        // On a trail change: drop a stale selection, refill the list, restore its highlight,
        // refresh the buttons and discard the scene so it picks up the new lines.
        if (ClientTrails.generation() != trailGeneration) {
            trailGeneration = ClientTrails.generation();
            // Drop the selection when the selected trail or lift no longer exists.
            if (selected != null && trail(selected) == null && lift(selected) == null) {
                selected = null;
            }
            fillList();
            // mark() selects through the superclass, so this does not call select() again.
            list.mark(selected);
            refreshButtons();
            closeScene();
            // Counts as a rebuild, so a terrain change within the next 8 ticks is deferred.
            changed = true;
        }

        if (ClientTerrain.generation() != terrainGeneration) {
            terrainGeneration = ClientTerrain.generation();
            // Rebuilding is expensive, so it happens at most once every 8 ticks; otherwise the generation
            // is forgotten and the check repeats next tick.
            quiet = 0;
            // Example: trails changed at tick 100 and new terrain arrives at tick 104; 4 < 8, so
            // the generation is reset to -1 and retried each tick until tick 108 rebuilds. quiet
            // is reset whenever a change is seen.
            if (ticks - lastRebuild >= 8) closeScene();
            else terrainGeneration = -1;
        }

        // Keep asking for terrain until three requests in a row brought nothing new.
        if (ticks % 25 == 0 && requests < 40 && quiet < 3) {
            ClientTerrain.request();
            requests++;
            quiet++;
        }
        if (changed) lastRebuild = ticks;
    }

    private void closeScene() {
        // Closes the scene and clears the field so scene() builds a fresh one.
        if (scene != null) { scene.close(); scene = null; }
    }

    private MapScene scene() {
        if (scene == null) {
            var player = f_96541_.f_91074_;
            // Falls back to a fixed BlockPos when there is no player.
            var reader = player == null ? BlockPos.f_121853_ : player.m_20183_();
            // Built from the current trail views, a copy of the lift lines, the reference position
            // and the board.
            scene = new MapScene(ClientTrails.trails(), new ArrayList<>(ClientLifts.lines()), reader, board);
            // Reapplies the selection that select() could not pass on while the scene was null.
            scene.select(selected);
            lastRebuild = ticks;
            if (!viewSet) {
                viewSet = true;
                // Only the first scene sets yaw; later rebuilds keep the user's turn.
                yaw = defaultYaw();
            }
        }
        return scene;
    }

    private double defaultYaw() {
        // Derived from the highest and the lowest point of all trails.
        Point high = null, low = null;
        // Strict comparisons keep the first-found highest and lowest points on ties. low is set
        // whenever high is, so with no points at all the result is 0.
        for (TrailsPacket.View trail : ClientTrails.trails()) {
            for (BlockPos p : trail.points()) {
                Point point = new Point(p.m_123341_(), p.m_123342_(), p.m_123343_());
                if (high == null || point.y() > high.y()) high = point;
                if (low == null || point.y() < low.y()) low = point;
            }
        }
        return high == null ? 0 : MapView.defaultYaw(high.x(), high.z(), low.x(), low.z());
    }

    private MapCamera camera(MapScene s) {
        // The fit scale makes the scene's reach span 42% of the smaller viewport side. For a
        // 400x250 viewport and reach 100, fit = 0.42*250/100 = 1.05 pixels per unit before zoom.
        // The look-at point is the scene centre shifted by the pan on x and z.
        double[] centre = s.centre();
        int w = f_96543_ - mapLeft();
        int h = mapBottom();
        double fit = 0.42 * Math.min(w, h) / s.reach();
        return new MapCamera(yaw, tilt, fit * zoom, mapLeft() + w / 2.0, h / 2.0, centre[0] + panX, centre[1], centre[2] + panZ);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dark full-screen background first, then the map viewport on top.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF202028);
        g.m_280509_(mapLeft(), 0, f_96543_, mapBottom(), PAPER);

        MapScene s = scene();
        MapCamera camera = camera(s);

        // The 3-D pass runs only when there is terrain or at least one line; otherwise only the
        // surveying message can show.
        if (s.hasTerrain() || !s.selectables().isEmpty()) {
            // This call on the map rectangle is paired with g.m_280618_ after the markers; the two
            // must stay balanced.
            g.m_280588_(mapLeft(), 0, f_96543_, mapBottom());
            // Clear the depth buffer so the background fills drawn before cannot hide the terrain.
            RenderSystem.clear(com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
            // Culling is off only around s.draw and is turned back on right after it.
            RenderSystem.disableCull();
            s.draw(camera, g.m_280168_().m_85850_().m_252922_());
            RenderSystem.enableCull();
            // Labels and markers on top of the relief.
            RenderSystem.clear(com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            RenderSystem.enableDepthTest();
            labels(g, s, camera);
            markers(g, s, camera);
            g.m_280618_();
        }
        // The surveying message shows whenever terrain is missing, even if lines were drawn.
        if (!s.hasTerrain()) {
            g.m_280653_(f_96547_, Component.m_237115_("screen.sytalio.trailmap.surveying"),
                    mapLeft() + (f_96543_ - mapLeft()) / 2, mapBottom() / 2, 0x555555);
        }
        // Dark strip under the map for the caption.
        g.m_280509_(mapLeft(), mapBottom(), f_96543_, f_96544_, 0xE0141420);
        caption(g);
        // Widgets are drawn last, so they sit above the map and the caption.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Names on the map, placed greedily at a few spots along each line, wherever they fit inside the map
     *  without overlapping a name placed before. */
    private void labels(GuiGraphics g, MapScene s, MapCamera camera) {
        // All names when there are at most 40 lines, otherwise only the selected one; the selected one is
        // placed first.
        boolean all = s.selectables().size() <= 40;
        List<MapScene.Selectable> order = new ArrayList<>(s.selectables());
        order.sort((a, b) -> Boolean.compare(!a.id().equals(selected), !b.id().equals(selected)));

        // Rectangles of names already placed, used for the overlap test.
        List<int[]> placed = new ArrayList<>(); // x, y, width
        for (MapScene.Selectable sel : order) {
            boolean picked = sel.id().equals(selected);
            if (!all && !picked) continue;
            String name = nameOf(sel);
            // Skips ids that have no name (nameOf returns "") and lines without points.
            if (name.isEmpty() || sel.line().isEmpty()) continue;
            int w = f_96547_.m_92895_(name);
            int[] spot = null;
            // Tries points at fractions along/4 of the line: middle, quarter, three-quarter,
            // start, end. For 10 points the indexes are 5, 2, 7, 0 and 9 (10 is clamped to 9).
            for (int along : new int[]{2, 1, 3, 0, 4}) {
                double[] mid = sel.line().get(Math.min(sel.line().size() - 1, sel.line().size() * along / 4));
                double[] at = camera.project(mid[0], mid[1], mid[2]);
                // Vertical offsets from the projected point, trying above first.
                for (int offset : new int[]{-10, -22, 4, -34, 16}) {
                    int x = (int) at[0] - w / 2, y = (int) at[1] + offset;
                    // Rejects spots that leave the map rectangle; 9 is the text height assumed.
                    if (x < mapLeft() || x + w > f_96543_ || y < 0 || y + 9 > mapBottom()) continue;
                    boolean free = true;
                    for (int[] r : placed) {
                        // Counts as an overlap with a 2-pixel horizontal margin and an 11-pixel
                        // row height.
                        if (x < r[0] + r[2] + 2 && x + w + 2 > r[0] && y < r[1] + 11 && y + 11 > r[1]) {
                            free = false;
                            break;
                        }
                    }
                    if (free) { spot = new int[]{x, y, w}; break; }
                }
                if (spot != null) break;
            }
            if (spot == null) continue;
            placed.add(spot);
            // A dark outline is drawn at four 1-pixel offsets, then the name on top; the selected
            // name uses the highlight colour.
            for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                g.m_280056_(f_96547_, name, spot[0] + o[0], spot[1] + o[1], 0xFF101010, false);
            }
            g.m_280056_(f_96547_, name, spot[0], spot[1], picked ? 0xFFFFE066 : 0xFFFFFFFF, false);
        }
    }

    private String nameOf(MapScene.Selectable sel) {
        // Trails are named by lookup, lifts by name plus list number; unknown ids give "", which
        // labels() skips.
        if (!sel.lift()) {
            TrailsPacket.View trail = trail(sel.id());
            return trail == null ? "" : trail.name();
        }
        // Lifts are numbered by their position in the lift list, as in the side list.
        List<ClientLifts.ClientLine> lifts = new ArrayList<>(ClientLifts.lines());
        for (int i = 0; i < lifts.size(); i++) {
            if (lifts.get(i).id().equals(sel.id())) return MapNames.liftLabel(lifts.get(i).name(), i + 1);
        }
        return "";
    }

    private void markers(GuiGraphics g, MapScene s, MapCamera camera) {
        var player = f_96541_.f_91074_;
        if (player != null) {
            // World coordinates are converted into scene space before projection.
            double[] at = s.local(player.m_20185_(), player.m_20186_(), player.m_20189_());
            double[] here = camera.project(at[0], at[1], at[2]);
            // A dotted line in the direction you are facing.
            double facing = Math.toRadians(player.m_146908_());
            // Six dots run evenly toward a point 14 units along the player's rotation angle, the
            // last dot landing on that point.
            double[] ahead = camera.project(at[0] - Math.sin(facing) * 14, at[1], at[2] + Math.cos(facing) * 14);
            for (int i = 1; i <= 6; i++) {
                int x = (int) (here[0] + (ahead[0] - here[0]) * i / 6), y = (int) (here[1] + (ahead[1] - here[1]) * i / 6);
                g.m_280509_(x - 1, y - 1, x + 1, y + 1, 0xFF000000);
            }
            // A 7-pixel black square with a 5-pixel coloured square inside, plus a label to the
            // right.
            g.m_280509_((int) here[0] - 3, (int) here[1] - 3, (int) here[0] + 4, (int) here[1] + 4, 0xFF000000);
            g.m_280509_((int) here[0] - 2, (int) here[1] - 2, (int) here[0] + 3, (int) here[1] + 3, 0xFFFFD43B);
            g.m_280614_(f_96547_, Component.m_237115_("screen.sytalio.trailmap.you"),
                    (int) here[0] + 6, (int) here[1] - 4, 0xFF3B2F00, false);
        }
        if (board != null) {
            // Marks the board at the centre of its block.
            double[] at = s.local(board.m_123341_() + 0.5, board.m_123342_() + 0.5, board.m_123343_() + 0.5);
            double[] spot = camera.project(at[0], at[1], at[2]);
            g.m_280509_((int) spot[0] - 3, (int) spot[1] - 3, (int) spot[0] + 4, (int) spot[1] + 4, 0xFF000000);
            g.m_280509_((int) spot[0] - 2, (int) spot[1] - 2, (int) spot[0] + 3, (int) spot[1] + 3, 0xFFFFFFFF);
        }
    }

    private void caption(GuiGraphics g) {
        int x = mapLeft() + 6;
        int y = mapBottom() + 9;
        TrailsPacket.View t = trail(selected);
        var lift = lift(selected);
        Component text;
        if (t != null) {
            // Length (rounded) and drop come from a TrailTrace built from the trail's points.
            TrailTrace trace = TrailTrace.of(t.points().stream()
                    .map(p -> new Point(p.m_123341_(), p.m_123342_(), p.m_123343_())).toList());
            // The owner part is left out when the owner name is empty.
            Component by = t.ownerName().isEmpty() ? Component.m_237119_()
                    : Component.m_237110_("screen.sytalio.trailmap.by", t.ownerName());
            text = Component.m_237113_(t.name() + " \u00b7 ")
                    .m_7220_(Component.m_237115_("screen.sytalio.sign.rating." + t.rating().id()))
                    .m_130946_(" \u00b7 ")
                    .m_7220_(Component.m_237110_("screen.sytalio.trail.length", Math.round(trace.length())))
                    .m_130946_(" \u00b7 ")
                    .m_7220_(Component.m_237110_("screen.sytalio.trail.drop", trace.drop()))
                    .m_7220_(by.getString().isEmpty() ? Component.m_237119_() : Component.m_237113_(" \u00b7 ").m_7220_(by));
            // Colour swatch to the left of the text, in the rating's palette colour.
            g.m_280509_(x - 4, y - 1, x - 1, y + 9, 0xFF000000 | Palette.colour(t.rating()));
        } else if (lift != null) {
            double length = 0;
            // Rise is (last support y + last height) minus (first support y + first height).
            // Example: 64+5 at the start and 120+5 at the end give 56. With no heights it is 0.
            int rise = lift.heights().isEmpty() ? 0
                    : lift.supports().get(lift.supports().size() - 1).m_123342_() + lift.heights().get(lift.heights().size() - 1)
                    - lift.supports().get(0).m_123342_() - lift.heights().get(0);
            for (int i = 0; i < lift.supports().size() - 1; i++) {
                // Sums the square roots of m_123331_ between consecutive supports, adding 0 where
                // that value is not positive.
                length += lift.supports().get(i).m_123331_(lift.supports().get(i + 1)) > 0
                        ? Math.sqrt(lift.supports().get(i).m_123331_(lift.supports().get(i + 1))) : 0;
            }
            List<ClientLifts.ClientLine> lifts = new ArrayList<>(ClientLifts.lines());
            int number = 1;
            // The last matching index wins; the number stays 1 if the lift is not in the list.
            for (int i = 0; i < lifts.size(); i++) if (lifts.get(i).id().equals(lift.id())) number = i + 1;
            text = Component.m_237113_(MapNames.liftLabel(lift.name(), number) + " \u00b7 ")
                    .m_7220_(Component.m_237115_("screen.sytalio.trailmap.lift"))
                    .m_130946_(" \u00b7 ")
                    .m_7220_(Component.m_237110_("screen.sytalio.trail.length", Math.round(length)))
                    .m_130946_(" \u00b7 ")
                    .m_7220_(Component.m_237110_("screen.sytalio.trailmap.rise", rise));
        } else {
            text = Component.m_237115_("screen.sytalio.trailmap.hint");
        }
        // Wrapped to end before the manage buttons when they are shown; at most two lines are drawn.
        int room = (t != null && t.manage() ? rename.m_252754_() : f_96543_ - 4) - x - 4;
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, Math.max(20, room));
        // A single line sits at mapBottom+9; two lines go at +4 and +14, and any further lines are
        // not drawn.
        if (lines.size() <= 1) {
            if (!lines.isEmpty()) g.m_280649_(f_96547_, lines.get(0), x, y, 0xFFFFFF, false);
        } else {
            g.m_280649_(f_96547_, lines.get(0), x, mapBottom() + 4, 0xFFFFFF, false);
            g.m_280649_(f_96547_, lines.get(1), x, mapBottom() + 14, 0xFFFFFF, false);
        }
    }

    // ---- input ----

    private boolean onMap(double x, double y) {
        // Only the left and bottom bounds are checked; the camera buttons on the right get the
        // click first through super.
        return x >= mapLeft() && y < mapBottom();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Widgets are tried first, so clicks on the list or buttons do not start a drag.
        if (super.m_6375_(x, y, button)) return true;
        if (onMap(x, y)) {
            dragging = true;
            dragged = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (dragging) {
            dragged += Math.abs(dx) + Math.abs(dy);
            // Left-drag turns 0.4 degrees of yaw and 0.3 of tilt per pixel; a 50-pixel drag to the
            // right adds 20 to yaw.
            if (button == 0) {
                // Left-drag turns and tilts the view; any other button pans.
                yaw += dx * 0.4;
                tilt = MapView.clampTilt(tilt + dy * 0.3);
            } else {
                pan(dx, dy);
            }
            return true;
        }
        return super.m_7979_(x, y, button, dx, dy);
    }

    /** Moves the view centre along the ground so the map follows the drag. */
    private void pan(double dx, double dy) {
        if (scene == null) return;
        MapCamera camera = camera(scene);
        // Pixels become ground units by dividing by the camera scale; vertical motion is also
        // divided by sin(tilt), floored at 0.2 so flat tilts do not blow up. The result is then
        // rotated by yaw into x and z.
        double across = -dx / camera.scale();
        double along = -dy / (camera.scale() * Math.max(0.2, Math.sin(Math.toRadians(tilt))));
        double turn = Math.toRadians(yaw);
        panX += across * Math.cos(turn) - along * Math.sin(turn);
        panZ += across * Math.sin(turn) + along * Math.cos(turn);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        if (dragging) {
            dragging = false;
            // Under 4 pixels of total movement with the left button counts as a click; a miss
            // returns null and clears the selection.
            if (dragged < 4 && button == 0) select(pick(x, y));
            return true;
        }
        return super.m_6348_(x, y, button);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (onMap(x, y)) {
            // Each scroll notch scales zoom by 1.15, held within 0.3 to 8.
            zoom = Math.max(0.3, Math.min(8, zoom * (delta > 0 ? 1.15 : 1 / 1.15)));
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Arrows turn by 10, the page keys tilt by 8, and plus/minus zoom by 1.25; every other key
        // goes to super.
        switch (key) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> yaw -= 10;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> yaw += 10;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> tilt = MapView.clampTilt(tilt - 8);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> tilt = MapView.clampTilt(tilt + 8);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_EQUAL, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ADD -> zoom = Math.min(8, zoom * 1.25);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_MINUS, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_SUBTRACT -> zoom = Math.max(0.3, zoom / 1.25);
            default -> { return super.m_7933_(key, scan, modifiers); }
        }
        return true;
    }

    /** Picks the line nearest to the cursor, measured in screen pixels, within 8 pixels. */
    private @Nullable UUID pick(double mx, double my) {
        // Starting bestDistance at 8 limits hits to 8 pixels; the strict < keeps the first line
        // found on ties.
        if (scene == null) return null;
        MapCamera camera = camera(scene);
        UUID best = null;
        double bestDistance = 8;
        for (MapScene.Selectable s : scene.selectables()) {
            double[] last = null;
            for (double[] p : s.line()) {
                double[] now = camera.project(p[0], p[1], p[2]);
                if (last != null) {
                    double distance = distanceToSegment(mx, my, last[0], last[1], now[0], now[1]);
                    if (distance < bestDistance) { bestDistance = distance; best = s.id(); }
                }
                last = now;
            }
        }
        return best;
    }

    private static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
        // Projects p onto segment a-b with t clamped to [0,1]; a zero-length segment uses a.
        // Example: a=(0,0), b=(10,0), p=(15,3) gives t=1 and a distance of hypot(5,3), about 5.83.
        double dx = bx - ax, dy = by - ay;
        double lengthSq = dx * dx + dy * dy;
        double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / lengthSq));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7861_() {
        // Releases the cached scene through closeScene().
        closeScene();
    }

    /**
     * Common base, so the list can hold both headings and selectable rows.
     */
    private abstract static class Row extends ObjectSelectionList.Entry<Row> {}

    /**
     * Label row only; it has no id and no click handling of its own.
     */
    private final class Heading extends Row {
        private final Component text;

        Heading(Component text) { this.text = text; }

        @Override
        public void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            g.m_280614_(TrailMapScreen.this.f_96547_, text, left + 2, top + 4, 0xFFAAAAAA, false);
        }

        @Override
        public Component m_142172_() {
            return text;
        }
    }

    private final class Thing extends Row {
        private final UUID id;
        private final int colour;
        private final String name;

        Thing(UUID id, int colour, String name) {
            this.id = id;
            this.colour = colour;
            this.name = name;
        }

        @Override
        public void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Colour swatch, then the name trimmed to width-14 so it fits beside the swatch.
            g.m_280509_(left + 2, top + 3, left + 7, top + 8, 0xFF000000 | colour);
            g.m_280056_(TrailMapScreen.this.f_96547_, TrailMapScreen.this.f_96547_.m_92834_(name, width - 14), left + 11, top + 2,
                    hovered ? 0xFFFFE066 : 0xFFFFFFFF, false);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Goes through the list's overridden selection method, which calls select() on the
            // screen.
            f_93521_.m_6987_(this);
            return true;
        }

        @Override
        public Component m_142172_() {
            return Component.m_237113_(name);
        }
    }

    private final class ThingList extends ObjectSelectionList<Row> {
        ThingList() {
            // Height is screen height minus 28, leaving room for the Done button below; rows are
            // 14 pixels tall.
            super(TrailMapScreen.this.f_96541_, LIST_WIDTH, TrailMapScreen.this.f_96544_ - 28, 4, TrailMapScreen.this.f_96544_ - 28, 14);
            m_93488_(false);
            m_93496_(false);
            m_93507_(0);
        }

        void add(Row row) { m_7085_(row); }

        void clear() { m_93516_(); }

        void mark(@Nullable UUID id) {
            // Selects the matching Thing through the superclass to avoid calling select() again; a
            // null or unmatched id clears the highlight.
            for (Row row : m_6702_())
                if (row instanceof Thing && ((Thing) row).id.equals(id)) { super.m_6987_(row); return; }
            super.m_6987_(null);
        }

        @Override
        public void m_6987_(@Nullable Row row) {
            // Routes user picks from the list into select(); a non-Thing row leaves the screen's
            // selection unchanged.
            super.m_6987_(row);
            if (row instanceof Thing) TrailMapScreen.this.select(((Thing) row).id);
        }

        @Override
        public int m_5759_() {
            // Row width inside the panel.
            return LIST_WIDTH - 10;
        }

        @Override
        protected int m_5756_() {
            // Scrollbar position near the panel's right edge.
            return LIST_WIDTH - 5;
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Panel background, drawn before the rows.
            g.m_280509_(0, 0, LIST_WIDTH, TrailMapScreen.this.f_96544_, 0xFF2A2A34);
            super.m_88315_(g, mouseX, mouseY, partialTick);
        }

        @Override
        public void m_142291_(NarrationElementOutput output) {
            // Narrates only the screen title for the list.
            output.m_169146_(NarratedElementType.TITLE, TrailMapScreen.this.f_96539_);
        }
    }
}
