/*
 * Keeps the client's copy of every synced lift line, keyed by line id. A lines packet rebuilds the
 * whole map, carrying the displayed clock, rest count and swing over from any line with the same
 * id. A clock packet resets one line's server clock and state. Once per client tick, in the START
 * phase while mc.f_91073_ is set and m_91104_() returns false, each line predicts the server
 * clock, pulls its displayed clock toward it and updates its swing. Logging out clears the map.
 */
package dev.sytalio.client.lift;

import dev.sytalio.common.lift.LiftLine;
import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.LiftClock;
import dev.sytalio.lift.LiftPath;
import dev.sytalio.lift.Point;
import dev.sytalio.lift.Swing;
import dev.sytalio.net.lift.LiftClockPacket;
import dev.sytalio.net.lift.LiftLinesPacket;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class ClientLifts {

    /**
     * One synced line: fixed geometry built from the packet view, plus the two clocks, the rest
     * count and the swing that tick updates.
     */
    public static final class ClientLine {
        private final LiftLinesPacket.View view;
        private final List<Point> points;
        private final LiftPath path;
        /**
         * The clock the chairs are drawn from; it can differ from server and is pulled toward it
         * on every tick.
         */
        private LiftClock clock;
        /**
         * The server's clock as last received, stepped forward on each tick until the next clock
         * packet replaces it.
         */
        private LiftClock server;
        /**
         * The last clock state; its target() steers both clocks on every tick.
         */
        private LiftClockPacket state;
        private int ticksAtRest;
        /**
         * swingBefore holds the previous tick's value so swing(partialTick) can blend; with
         * swingBefore 2, swing 4 and partial 0.25 it gives 2.5.
         */
        private double swing, swingBefore;

        private ClientLine(LiftLinesPacket.View view, ClientLine before) {
            this.view = view;
            // The points come from the supports and their heights, and the path is offset by the
            // carrier's lane offset.
            points = LiftLine.points(view.supports(), view.heights());
            path = LiftPath.of(points, view.carrier().laneOffset());
            // A resent line keeps the displayed clock, rest count and swing of the one it replaces,
            // so a refresh never makes the line jump; the fresh server clock pulls it in.
            server = new LiftClock(view.state().travel(), view.state().speed());
            clock = before == null ? server : before.clock;
            ticksAtRest = before == null ? 1000 : before.ticksAtRest;
            swing = before == null ? 0 : before.swing;
            // Setting swingBefore equal to swing means the first frames after a rebuild show no
            // blend between two different values.
            swingBefore = swing;
            state = view.state();
        }

        public UUID id() { return view.id(); }
        public String name() { return view.name(); }
        public List<BlockPos> supports() { return view.supports(); }
        public List<Integer> heights() { return view.heights(); }
        public Carrier carrier() { return view.carrier(); }
        public List<Point> points() { return points; }
        public LiftPath path() { return path; }
        public LiftClock clock() { return clock; }
        public LiftClockPacket state() { return state; }
        public double swing(float partialTick) { return swingBefore + (swing - swingBefore) * partialTick; }

        private void tick() {
            double target = state.target();
            server = server.step(target); // the server's clock, predicted between packets
            clock = clock.step(target).toward(server.travel(), server.speed()); // the displayed clock: predicted, then pulled toward the server's
            ticksAtRest = clock.speed() == 0 ? ticksAtRest + 1 : 0; // ticks since the line stopped
            swingBefore = swing;
            // While the clock is stopped, the swing is Swing.degrees of the ticks at rest; once it
            // moves, Swing.settle works from the current value.
            swing = clock.speed() == 0 ? Swing.degrees(ticksAtRest) : Swing.settle(swing);
        }
    }

    /**
     * Insertion order follows the order of the last lines packet, which is the order lines()
     * returns.
     */
    private static final Map<UUID, ClientLine> LINES = new LinkedHashMap<>();

    private ClientLifts() {}

    public static void accept(LiftLinesPacket msg) {
        // The copy is taken before clearing so each new line can find its predecessor; lines
        // missing from the packet are dropped.
        Map<UUID, ClientLine> before = new LinkedHashMap<>(LINES);
        LINES.clear();
        for (LiftLinesPacket.View view : msg.lines()) LINES.put(view.id(), new ClientLine(view, before.get(view.id())));
    }

    public static void accept(LiftClockPacket msg) {
        // A clock packet for an id not held is ignored.
        ClientLine line = LINES.get(msg.id());
        if (line != null) {
            line.state = msg;
            // Only the server clock is replaced; the displayed clock catches up on later ticks
            // instead of jumping.
            line.server = new LiftClock(msg.travel(), msg.speed());
        }
    }

    public static Optional<ClientLine> line(UUID id) { return Optional.ofNullable(LINES.get(id)); }

    /**
     * Returns the live values of the map, so its contents change whenever a packet arrives or the
     * player logs out.
     */
    public static Collection<ClientLine> lines() { return LINES.values(); }

    // Whether a support is part of a synced line.
    public static boolean linked(BlockPos support) {
        // Scans every line's supports, so the cost grows with the number of lines and supports.
        return LINES.values().stream().anyMatch(line -> line.supports().contains(support));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Checking the phase means the lines tick once per client tick, not at both its start and
        // end.
        if (event.phase != TickEvent.Phase.START || mc.f_91073_ == null || mc.m_91104_()) return;
        LINES.values().forEach(ClientLine::tick);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { LINES.clear(); }
}
