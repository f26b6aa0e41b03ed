/*
 * Shows one machine's state from a server-sent MachineScreenPacket and sends the player's actions
 * back through SkiNetwork. accept either opens a new screen or swaps the packet into the open one
 * for the same position, rebuilding widgets only when the enabled flag flips, because the switch
 * button's label comes from it. A non-null aim array makes the machine aimable, which adds the
 * status and aim tabs; buttons and dial drags edit a local yaw and pitch that are sent as aim
 * packets, a drag only on release. A refresh request goes out every 20 ticks, and all layout hangs
 * off left() and top().
 */
package dev.sytalio.client.machine;

import dev.sytalio.common.machine.MachineView;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.machine.MachineActionPacket;
import dev.sytalio.net.machine.MachineScreenPacket;
import dev.sytalio.snow.GunAim;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * One screen for every machine: a status page with its gauges and, for machines that can be
 * aimed, an aim page with a compass dial and an elevation view.
 *
 * The page tabs sit above the panel rather than inside it.
 */
public final class MachineScreen extends Screen {

    /**
     * Panel size in pixels; every drawn or clicked position is an offset from left() and top().
     */
    private static final int W = 176;
    private static final int H = 156;

    private static final int TAB_W = 56;
    private static final int TAB_H = 26;

    private static final int TANK_W = 20;
    private static final int TANK_H = 88;

    /**
     * Radius of the dark dial face; the lighter rim is drawn one pixel wider.
     */
    private static final int DIAL_R = 30;
    private static final int SIDE_W = 70;
    private static final int SIDE_H = 36;

    private static final int TEXT = 0xFF404040;
    private static final int SUBTLE = 0xFF606060;
    private static final int OFF = 0xFF9A2A2A;

    /**
     * Indexed by round(yaw / 45) mod 8, so yaw 0 is south and 90 is west, matching the needle,
     * which points down for 0 and left for 90.
     */
    private static final String[] POINTS = {
            "south", "south_west", "west", "north_west",
            "north", "north_east", "east", "south_east"
    };

    /**
     * Latest packet from the server; accept replaces it while the screen stays open.
     */
    private MachineScreenPacket state;
    /**
     * Local aim in degrees, sent to the server on change; while dragging it may differ from the
     * packet's.
     */
    private int yaw;
    private int pitch;
    /**
     * 0 is the status page, 1 the aim page.
     */
    private int tab;
    private int refresh;
    /**
     * True from a left press on the dial until the mouse is released or the tab changes.
     */
    private boolean dragging;

    private MachineScreen(MachineScreenPacket state) {
        super(state.name());
        this.state = state;
        take(state);
    }

    /**
     * A machine that cannot be aimed leaves yaw and pitch untouched, 0 for a fresh screen.
     */
    private void take(MachineScreenPacket msg) {
        if (msg.aim() != null) {
            this.yaw = msg.aim()[0];
            this.pitch = msg.aim()[1];
        }
    }

    /** Open, or refresh in place when the window already belongs to this machine. */
    public static void accept(MachineScreenPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof MachineScreen open && open.state.pos().equals(msg.pos())) {
            // Compared before the state is overwritten, since afterwards both sides would match.
            boolean switched = open.state.enabled() != msg.enabled();
            open.state = msg;
            // While the dial is being dragged, keep the local aim instead of the server's.
            if (!open.dragging) {
                open.take(msg);
            }
            // The switch button's label is picked from state.enabled() when widgets are built, so
            // it needs rebuilding after a flip.
            if (switched) open.m_232761_();
        } else {
            // Also replaces a screen that belongs to another machine.
            mc.m_91152_(new MachineScreen(msg));
        }
    }

    private boolean aimable() {
        return state.aim() != null;
    }

    private int left() {
        // Centred horizontally; negative when the window is narrower than W.
        return (this.f_96543_ - W) / 2;
    }

    private int top() {
        // Aimable machines sit 13 pixels lower, and top is never under 28 so the 26-pixel tabs
        // above stay on screen: window height 200 gives 22 + 13 = 35, or 22 clamped to 28 without
        // tabs.
        int page = aimable() ? H - 143 : 0;
        return Math.max(28, (this.f_96544_ - H) / 2 + page);
    }

    private int dialX() {
        // Dial centre, shared by drawing, hit testing and pointing.
        return left() + 52;
    }

    private int dialY() {
        return top() + 64;
    }

    @Override
    protected void m_7856_() {
        int left = left(), top = top();
        // The aim page gets aim buttons and a centred close button; every other case gets the
        // switch and close buttons.
        if (tab != 0 && aimable()) {
            // Button row just below the dial, whose rim ends at top + 95.
            int under = top + 98;
            // Each press moves by GunAim.STEP, snaps and sends at once.
            this.m_142416_(Button.m_253074_(Component.m_237113_("<"),
                            b -> turn(-GunAim.STEP))
                    .m_252987_(dialX() - DIAL_R, under, 28, 20).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_(">"),
                            b -> turn(GunAim.STEP))
                    .m_252987_(dialX() + 2, under, 28, 20).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("-"),
                            b -> lift(-GunAim.STEP))
                    .m_252987_(left + 98, under, 34, 20).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("+"),
                            b -> lift(GunAim.STEP))
                    .m_252987_(left + 134, under, 34, 20).m_253136_());
            this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> this.m_7379_())
                    .m_252987_(left + (W - 100) / 2, top + H - 26, 100, 20).m_253136_());
        } else {
            // Asks for the opposite of the current enabled flag; the label changes only when a new
            // packet arrives through accept.
            this.m_142416_(Button.m_253074_(Component.m_237115_(state.enabled()
                                    ? "screen.sytalio.machine.switch_off"
                                    : "screen.sytalio.machine.switch_on"),
                            b -> SkiNetwork.sendToServer(MachineActionPacket.turn(state.pos(), !state.enabled())))
                    .m_252987_(left + 8, top + H - 26, 76, 20).m_253136_());
            this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> this.m_7379_())
                    .m_252987_(left + 92, top + H - 26, 76, 20).m_253136_());
        }
    }

    private void turn(int by) {
        this.yaw = GunAim.snapYaw(this.yaw + by);
        send();
    }

    private void lift(int by) {
        this.pitch = GunAim.snapPitch(this.pitch + by);
        send();
    }

    private void send() {
        SkiNetwork.sendToServer(MachineActionPacket.aim(state.pos(), this.yaw, this.pitch));
    }

    /** Turn toward the cursor, as seen from the dial's centre. */
    private void point(double mouseX, double mouseY) {
        // atan2(-dx, dy) gives 0 for the cursor straight below the centre and 90 for straight left
        // (dx = -10, dy = 0 gives 90, west), matching the needle; the result lies from -180 to 180
        // before snapping.
        double dx = mouseX - dialX(), dy = mouseY - dialY();
        if (dx * dx + dy * dy < 4) return; // Too close to the centre to tell a direction.
        double degrees = Math.toDegrees(Math.atan2(-dx, dy));
        // Only the local yaw changes here; the release handler sends it.
        this.yaw = GunAim.snapYaw(degrees);
    }

    private boolean onDial(double mouseX, double mouseY) {
        double dx = mouseX - dialX(), dy = mouseY - dialY();
        // 1089 is 33 squared, so the click area reaches two pixels beyond the drawn rim of radius
        // 31.
        return aimable() && tab == 1 && dx * dx + dy * dy <= 1089.0;
    }

    /** The tab under a point, or -1. Tabs exist only for machines that can be aimed. */
    private int tabAt(double mouseX, double mouseY) {
        if (!aimable()) return -1;
        // Tabs occupy the band from TAB_H above the panel down to its top edge.
        if (mouseY < top() - TAB_H || mouseY > top()) return -1;
        double x = mouseX - left();
        // The status tab covers x from 0 to 55 and the aim tab 58 to 113; the 2-pixel gap and
        // anything else give -1, so x = 60 gives 1.
        if (x < 0 || x >= TAB_W) return x >= TAB_W + 2 && x < 2 * TAB_W + 2 ? 1 : -1;
        return 0;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int clicked = tabAt(mouseX, mouseY);
        // A left click on a tab is consumed even when that tab is already selected.
        if (button == 0 && clicked >= 0) {
            if (clicked != tab) {
                tab = clicked;
                // A drag cannot survive a tab change, and the widgets are rebuilt for the new
                // page.
                dragging = false;
                this.m_232761_();
                this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance
                        .m_263171_(SoundEvents.f_12490_, 1.0f));
            }
            return true;
        }
        // A press on the dial starts a drag and turns the needle at once.
        if (button == 0 && onDial(mouseX, mouseY)) {
            dragging = true;
            point(mouseX, mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging) {
            point(mouseX, mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (dragging) {
            // One aim packet per drag, with the final bearing; accept kept the local aim while
            // dragging so the needle did not jump back.
            dragging = false;
            send();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /* ---- Ask the server for fresh state once every 20 ticks. ---- */

    @Override
    public void m_86600_() {
        // Fires on every 20th tick, then the counter starts over.
        if (++refresh >= 20) {
            refresh = 0;
            SkiNetwork.sendToServer(MachineActionPacket.refresh(state.pos()));
        }
    }

    /**
     * Bevelled box: black outline, grey body, white top and left highlight, dark bottom and right
     * shade.
     */
    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, 0xFF000000);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFC6C6C6);
        g.m_280509_(x + 1, y + 1, x + w - 2, y + 3, 0xFFFFFFFF);
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 2, 0xFFFFFFFF);
        g.m_280509_(x + 3, y + h - 3, x + w - 1, y + h - 1, 0xFF555555);
        g.m_280509_(x + w - 3, y + 3, x + w - 1, y + h - 1, 0xFF555555);
    }

    /**
     * Sunken frame drawn one pixel outside the given rectangle, dark on the top and left, white on
     * the bottom and right, then filled.
     */
    private static void well(GuiGraphics g, int x, int y, int w, int h, int fill) {
        g.m_280509_(x - 1, y - 1, x + w, y, 0xFF373737);
        g.m_280509_(x - 1, y - 1, x, y + h, 0xFF373737);
        g.m_280509_(x, y + h, x + w + 1, y + h + 1, 0xFFFFFFFF);
        g.m_280509_(x + w, y, x + w + 1, y + h + 1, 0xFFFFFFFF);
        g.m_280509_(x, y, x + w, y + h, fill);
    }

    /** The two tab faces, drawn so the active one reads as part of the window. */
    private void tabs(GuiGraphics g, int left, int top) {
        String[] names = {"status", "aim"};
        for (int i = 0; i < 2; i++) {
            // Same x positions and 2-pixel gap that tabAt tests.
            int x = left + i * (TAB_W + 2);
            boolean selected = i == tab;
            // The selected tab spans from TAB_H above the panel to one pixel into it; the other is
            // 3 pixels shorter at the top and ends at the panel's edge; the panel, drawn
            // afterwards, paints over the tab bottoms.
            int y = top - TAB_H + (selected ? 0 : 3);
            int h = TAB_H + (selected ? 1 : -3);
            g.m_280509_(x, y, x + TAB_W, y + h, 0xFF000000);
            g.m_280509_(x + 1, y + 1, x + TAB_W - 1, y + h, selected ? 0xFFC6C6C6 : 0xFF8B8B8B);
            g.m_280509_(x + 1, y + 1, x + TAB_W - 2, y + 3, selected ? 0xFFFFFFFF : 0xFFAAAAAA);
            g.m_280509_(x + 1, y + 1, x + 3, y + h, selected ? 0xFFFFFFFF : 0xFFAAAAAA);
            Component label = Component.m_237115_("screen.sytalio.machine.tab." + names[i]);
            g.m_280614_(this.f_96547_, label,
                    x + (TAB_W - this.f_96547_.m_92852_(label)) / 2,
                    y + (selected ? 9 : 7), selected ? TEXT : SUBTLE, false);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int left = left(), top = top();
        if (aimable()) tabs(g, left, top);
        panel(g, left, top, W, H);
        g.m_280614_(this.f_96547_, this.f_96539_, left + 8, top + 6, TEXT, false);

        // Machines that cannot be aimed always show the status page, whatever tab holds.
        if (tab == 0 || !aimable()) status(g, left, top, mouseX, mouseY);
        else aim(g, left, top);

        // Widgets are drawn over the page content.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Tooltips last, above the buttons.
        if (tab == 0 || !aimable()) tooltips(g, left, top, mouseX, mouseY);
    }

    private void status(GuiGraphics g, int left, int top, int mouseX, int mouseY) {
        int stateColour = state.enabled() ? TEXT : OFF;
        g.m_280614_(this.f_96547_, state.status(), left + 8, top + 18, stateColour, false);

        List<MachineView.Gauge> gauges = state.gauges();
        // At most three gauges are drawn; any more are ignored.
        for (int i = 0; i < gauges.size() && i < 3; i++) {
            MachineView.Gauge gauge = gauges.get(i);
            int x = left + 12 + i * (TANK_W + 8), y = top + 32;
            well(g, x, y, TANK_W, TANK_H, 0xFF373737);
            // Multiplied as long so a large amount cannot overflow before the division; a capacity
            // of 0 or less shows empty, and amount above capacity shows full: 500 of 1000 fills 44
            // of 88 pixels.
            long filled = gauge.capacity() <= 0 ? 0 : (long) TANK_H
                    * Math.min(gauge.amount(), gauge.capacity()) / gauge.capacity();
            // The gauge colour is plain RGB, so alpha is forced opaque.
            int colour = 0xFF000000 | gauge.colour();
            g.m_280509_(x, y + TANK_H - (int) filled, x + TANK_W, y + TANK_H, colour);
            // A highlight edge, so the level reads as a column rather than a block.
            g.m_280509_(x, y + TANK_H - (int) filled, x + 3, y + TANK_H, 0xFF000000 | brighter(gauge.colour()));
            // Ticks at quarter heights: 22, 44 and 66 pixels down.
            for (int mark = 1; mark < 4; mark++) {
                g.m_280509_(x + TANK_W - 6, y + TANK_H * mark / 4, x + TANK_W, y + TANK_H * mark / 4 + 1,
                        0x99000000);
            }
        }
        // Text starts 4 pixels right of the last tank: with three gauges, at left + 100.
        int textX = left + 12 + Math.min(gauges.size(), 3) * (TANK_W + 8) + 4;
        for (int i = 0; i < gauges.size() && i < 3; i++) {
            MachineView.Gauge gauge = gauges.get(i);
            // Label rows are 30 pixels apart, name above amount.
            int y = top + 34 + i * 30;
            g.m_280509_(textX, y + 1, textX + 6, y + 7, 0xFF000000 | gauge.colour());
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.sytalio.machine." + gauge.label()),
                    textX + 10, y, TEXT, false);
            g.m_280056_(this.f_96547_, gauge.amount() + " / " + gauge.capacity() + " " + gauge.unit(),
                    textX + 10, y + 10, SUBTLE, false);
        }
    }

    /** A tooltip for the gauge under the cursor. */
    private void tooltips(GuiGraphics g, int left, int top, int mouseX, int mouseY) {
        List<MachineView.Gauge> gauges = state.gauges();
        for (int i = 0; i < gauges.size() && i < 3; i++) {
            int x = left + 12 + i * (TANK_W + 8), y = top + 32;
            if (mouseX >= x && mouseX < x + TANK_W && mouseY >= y && mouseY < y + TANK_H) {
                MachineView.Gauge gauge = gauges.get(i);
                g.m_280677_(this.f_96547_, List.of(
                        Component.m_237115_("screen.sytalio.machine." + gauge.label()),
                        Component.m_237113_(gauge.amount() + " / " + gauge.capacity() + " " + gauge.unit())
                                .m_130940_(ChatFormatting.GRAY)), Optional.empty(), mouseX, mouseY);
            }
        }
    }

    private static int brighter(int colour) {
        // Each channel gains 60, capped at 255, and the result has no alpha: 0x2060C0 becomes
        // 0x5C9CFC.
        int r = Math.min(255, (colour >> 16 & 0xFF) + 60);
        int gr = Math.min(255, (colour >> 8 & 0xFF) + 60);
        int b = Math.min(255, (colour & 0xFF) + 60);
        return r << 16 | gr << 8 | b;
    }

    private void aim(GuiGraphics g, int left, int top) {
        int cx = dialX(), cy = dialY();

        // The dial: a compass face.
        int dial = 0xFF373737;
        // Filled discs drawn row by row with half-width sqrt(r² - dy²): radius 31 for the rim,
        // then radius 30 for the face.
        for (int dy = -DIAL_R - 1; dy <= DIAL_R + 1; dy++) {
            int h = (int) Math.sqrt(Math.max(0, (DIAL_R + 1.0) * (DIAL_R + 1.0) - (double) dy * dy));
            g.m_280509_(cx - h, cy + dy, cx + h + 1, cy + dy + 1, dial);
        }
        for (int dy = -DIAL_R; dy <= DIAL_R; dy++) {
            int h = (int) Math.sqrt((double) DIAL_R * DIAL_R - (double) dy * dy);
            g.m_280509_(cx - h, cy + dy, cx + h + 1, cy + dy + 1, 0xFF2B2B2B);
        }
        g.m_280137_(this.f_96547_, "N", cx, cy - DIAL_R + 3, 0xFFA0A0A0);
        g.m_280137_(this.f_96547_, "S", cx, cy + DIAL_R - 11, 0xFFA0A0A0);
        g.m_280488_(this.f_96547_, "W", cx - DIAL_R + 4, cy - 4, 0xFFA0A0A0);
        g.m_280488_(this.f_96547_, "E", cx + DIAL_R - 9, cy - 4, 0xFFA0A0A0);

        // The needle, pointing along the current bearing.
        double radians = Math.toRadians(this.yaw);
        // Dotted needle of 2x2 squares reaching 26 pixels out, with the same direction rule as
        // point.
        for (int i = 0; i <= DIAL_R - 4; i++) {
            int px = cx + (int) Math.round(-Math.sin(radians) * i);
            int py = cy + (int) Math.round(Math.cos(radians) * i);
            g.m_280509_(px, py, px + 2, py + 2, 0xFFE5C100);
        }
        g.m_280509_(cx - 2, cy - 2, cx + 3, cy + 3, 0xFFCCCCCC);

        // The bearing, as a compass point and in degrees.
        int point = Math.floorMod(Math.round(this.yaw / 45.0F), 8);
        int x = left + 98;
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.sytalio.machine.point." + POINTS[point]),
                x, top + 20, TEXT, false);
        g.m_280056_(this.f_96547_, this.yaw + "\u00B0", x, top + 31, SUBTLE, false);

        // The elevation, drawn as an arc for the current pitch, scaled to fit the view.
        int sy = top + 46;
        well(g, x, sy, SIDE_W, SIDE_H, 0xFF2B2B2B);
        g.m_280509_(x, sy + SIDE_H - 4, x + SIDE_W, sy + SIDE_H - 3, 0xFF777777);
        double p = Math.toRadians(this.pitch);
        // Shot length is 56 pixels times sin(2 × pitch), at least a quarter of that: pitch 45
        // gives 56.
        double range = (SIDE_W - 14) * Math.max(0.25, Math.sin(2.0 * p));
        // The arc y = tan(p)·dx·(1 - dx/range) peaks at range/2 with height tan(p)·range/4: 14 at
        // pitch 45, so scale stays 1.
        double apex = Math.tan(p) * range / 4.0;
        // Tall arcs are squashed to 26 pixels: pitch 80 gives range about 19 and apex about 27, so
        // scale is about 0.96.
        double scale = apex > SIDE_H - 10 ? (SIDE_H - 10) / apex : 1.0;
        // 21 dots at every second step from 0 to 40.
        for (int i = 0; i <= 40; i += 2) {
            double dx = range * i / 40.0;
            // Capped at 1000 before scaling.
            double dy = Math.min(Math.tan(p) * dx * (1.0 - dx / range), 1000) * scale;
            g.m_280509_(x + 7 + (int) dx, sy + SIDE_H - 6 - (int) dy,
                    x + 9 + (int) dx, sy + SIDE_H - 4 - (int) dy, 0xFFE5C100);
        }
        // Light square at the arc's start, on the ground line.
        g.m_280509_(x + 3, sy + SIDE_H - 10, x + 9, sy + SIDE_H - 4, 0xFFCCCCCC);
        g.m_280614_(this.f_96547_,
                Component.m_237110_("screen.sytalio.machine.angle", this.pitch),
                x, sy + SIDE_H + 4, TEXT, false);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
