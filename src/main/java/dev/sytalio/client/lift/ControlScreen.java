/*
 * A lift control panel built from a ControlScreenPacket snapshot: a name box, on and off buttons,
 * three speed buttons, a paged list of crew buttons, page arrows and a done button. Every button
 * sends a ControlActionPacket for the panel's box, and the server answers with a fresh snapshot.
 * accept applies that snapshot to the open panel when the box matches, and the widgets are rebuilt
 * from it. The rename is sent only on close, and only if the name changed.
 */
package dev.sytalio.client.lift;

import dev.sytalio.lift.ControlAction;
import dev.sytalio.lift.LiftSpeed;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.lift.ControlActionPacket;
import dev.sytalio.net.lift.ControlScreenPacket;
import dev.sytalio.sign.SignName;
import dev.sytalio.trail.MapNames;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class ControlScreen extends Screen {

    /**
     * Passed as the player by the actions that name no crew member: switch, speed and rename.
     */
    private static final UUID NOBODY = new UUID(0, 0);
    private static final int WIDE = 204;
    private static final int PER_PAGE = 6; // crew buttons per page
    /**
     * Replaced in place by accept, so every rebuild reads the newest snapshot.
     */
    private ControlScreenPacket state;
    /**
     * The zero-based crew page; it survives rebuilds and is clamped on each one.
     */
    private int page;
    /**
     * Keeps the name box text across rebuilds; it starts from the snapshot's name.
     */
    private String typed;

    private ControlScreen(ControlScreenPacket state) {
        super(Component.m_237115_("screen.sytalio.lift.title"));
        this.state = state;
        typed = state.name();
    }

    public static void accept(ControlScreenPacket msg) {
        // An update for the panel already open refreshes it in place, keeping the name being typed.
        Minecraft mc = Minecraft.m_91087_();
        // A different box or any other screen leads to a new panel, so typed text and page are
        // kept only for the same box.
        if (mc.f_91080_ instanceof ControlScreen open && open.state.box().equals(msg.box())) {
            open.state = msg;
            open.m_232761_();
        } else mc.m_91152_(new ControlScreen(msg));
    }

    @Override
    protected void m_7856_() {
        // Centres the 204 wide column; with a screen width of 400, left is 200 - 102 = 98.
        int left = f_96543_ / 2 - WIDE / 2;
        int top = f_96544_ / 2 - 100;
        EditBox name = new EditBox(f_96547_, left, top, WIDE, 18, Component.m_237115_("screen.sytalio.lift.name"));
        name.m_94199_(48);
        // Counts code points rather than chars, so a character outside the basic plane counts once
        // against SignName.LIMIT.
        name.m_94153_(c -> c.codePointCount(0, c.length()) <= SignName.LIMIT);
        name.m_257771_(Component.m_237113_(MapNames.liftLabel("", state.number()))); // the default label, shown while the box is empty
        // The text is restored before the responder is attached.
        name.m_94144_(typed);
        name.m_94151_(value -> typed = value);
        m_142416_(name);
        int row = top + 34;
        // Each switch button is enabled only when pressing it would change the state: on while
        // off, off while on.
        action(ControlAction.SWITCH_ON, left, row, 100, !state.on());
        action(ControlAction.SWITCH_OFF, left + 104, row, 100, state.on());
        row += 24;
        int column = left;
        for (ControlAction speed : List.of(ControlAction.SLOW, ControlAction.NORMAL, ControlAction.FAST)) {
            // The button for the current setting is disabled; valueOf needs SLOW, NORMAL and FAST
            // to exist in LiftSpeed by the same names, or it throws.
            action(speed, column, row, 66, LiftSpeed.valueOf(speed.name()) != state.setting());
            column += 69;
        }
        List<ControlScreenPacket.Member> players = state.players();
        // Rounds up with at least one page: 7 players give (7 + 5) / 6 = 2 pages, and 0 players
        // give 1.
        int pages = Math.max(1, (players.size() + PER_PAGE - 1) / PER_PAGE);
        page = Math.min(page, pages - 1); // the list may have shrunk since the page was turned
        row = top + 96;
        // Stops at the end of the list, so with 7 players page 1 holds only the player at index 6.
        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < players.size(); i++) {
            ControlScreenPacket.Member member = players.get(page * PER_PAGE + i);
            Button plate = Button.m_253074_(
                    Component.m_237110_(member.crew() ? "screen.sytalio.lift.remove" : "screen.sytalio.lift.add", member.name()),
                    button -> send(member.crew() ? ControlAction.REMOVE_CREW : ControlAction.ADD_CREW, member.id()))
                    .m_252987_(left + (i % 2) * 104, row + (i / 2) * 22, 100, 20).m_253136_();
            plate.f_93623_ = state.mayEditCrew(); // only those allowed to edit the crew can press
            plate.f_93624_ = state.mayEditCrew() || member.crew(); // everyone else sees the current crew only
            m_142416_(plate);
        }
        turn("<", left, top + 166, page > 0, -1);
        turn(">", left + WIDE - 20, top + 166, page < pages - 1, 1);
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> m_7379_())
                .m_252987_(left + 52, top + 166, 100, 20).m_253136_());
    }

    private void action(ControlAction action, int x, int y, int wide, boolean enabled) {
        Button button = Button.m_253074_(
                Component.m_237115_("screen.sytalio.lift." + action.name().toLowerCase(Locale.ROOT)),
                b -> send(action, NOBODY)).m_252987_(x, y, wide, 20).m_253136_();
        button.f_93623_ = enabled;
        m_142416_(button);
    }

    // A page turning button, shown only when the players don't fit on one page.
    private void turn(String label, int x, int y, boolean enabled, int by) {
        Button button = Button.m_253074_(Component.m_237113_(label), b -> {
            // Rebuilding reruns the clamp, which keeps the page within range.
            page += by;
            m_232761_();
        }).m_252987_(x, y, 20, 20).m_253136_();
        button.f_93623_ = enabled;
        // Hidden when six or fewer players fit on one page, even while enabled.
        button.f_93624_ = state.players().size() > PER_PAGE;
        m_142416_(button);
    }

    private void send(ControlAction action, UUID player) {
        SkiNetwork.sendToServer(new ControlActionPacket(state.box(), action, player)); // the server answers with a fresh snapshot
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int top = f_96544_ / 2 - 100;
        // Stopped is checked first, then missing power, then on or off.
        String status = state.stopped() ? "stopped" : !state.powered() ? "no_power" : state.on() ? "running" : "off";
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.sytalio.lift.status." + status),
                f_96543_ / 2, top + 22, state.stopped() || !state.powered() ? 0xFF6060 : 0xA0E0A0);
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.sytalio.lift.crew"), f_96543_ / 2, top + 84, 0xC0C0C0);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // An invalid name becomes the empty string; when the result equals the snapshot's name,
        // closing sends nothing.
        String name = MapNames.valid(typed).orElse("");
        // Sent before super.m_7379_() closes the screen, so the rename goes out even though the
        // panel is leaving.
        if (!name.equals(state.name())) SkiNetwork.sendToServer(new ControlActionPacket(state.box(), ControlAction.RENAME, NOBODY, name));
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() { return false; } // the world keeps running while the panel is open

}
