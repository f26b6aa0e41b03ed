package dev.sytalio.common.lift;

import dev.sytalio.common.Permissions;
import dev.sytalio.lift.ControlAction;
import dev.sytalio.lift.LiftSpeed;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.lift.ControlActionPacket;
import dev.sytalio.net.lift.ControlScreenPacket;
import dev.sytalio.trail.MapNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

/**
 * The server side of a lift's control box and stop button: {@link #open} answers a use of the control box,
 * {@link #apply} answers an action sent from the control screen, and {@link #pressStop} handles the stop button.
 *
 * <p>Operating a lift needs the lift-operate permission, and the player must either be allowed to manage the
 * line or be on its crew.
 */
public final class LiftControls {

    /**
     * Compared as a square with the squared distance, so a range of 8 gives a limit of 64 and no
     * square root is taken.
     */
    private static final double USE_RANGE = 8.0;

    private LiftControls() { }

    /** A player may operate a line if they may manage it or are on its crew. */
    public static boolean mayOperate(ServerPlayer player, LiftLine line) {
        // Crew membership goes by UUID alone; the name stored beside it plays no part.
        return LiftLinking.mayManage(player, line) || line.crew().containsKey(player.m_20148_());
    }

    /** A use of the control box: tell the player why not, or open the control screen. */
    public static void open(ServerPlayer player, BlockPos box) {
        if (Permissions.refuses(player, Permissions.LIFT_OPERATE)) return;
        Optional<LiftLine> line = boxLine(player, box);
        if (line.isEmpty()) tell(player, "no_lift_here");
        else if (!mayOperate(player, line.get())) tell(player, "not_crew");
        else show(player, box, line.get());
    }

    /** A press in the menu: apply it (range- and credential-checked) and send the menu back fresh - the reply doubles as the acknowledgement. */
    public static boolean apply(ServerPlayer player, ControlActionPacket packet) {
        // Every check is repeated here because the box, action, text and crew all arrive in the
        // packet. A refused action returns false and sends no fresh screen.
        if (!Permissions.allowed(player, Permissions.LIFT_OPERATE)) return false;
        BlockPos box = packet.box();
        if (player.m_5833_() || player.m_20238_(box.m_252807_()) > USE_RANGE * USE_RANGE) {
            return false;
        }
        // The block at the box must still be a control box, so a box broken since the screen
        // opened answers nothing.
        if (!(player.m_284548_().m_8055_(box).m_60734_() instanceof ControlBoxBlock)) return false;
        // This picks the line by the same rule as open, so it acts on the line the screen showed
        // as long as the lines nearby have not changed.
        LiftLine line = boxLine(player, box).orElse(null);
        if (line == null || !mayOperate(player, line)) return false;
        switch (packet.action()) {
            case SWITCH_ON -> line.on = true;
            case SWITCH_OFF -> line.on = false;
            case SLOW -> line.setting = LiftSpeed.SLOW;
            case NORMAL -> line.setting = LiftSpeed.NORMAL;
            case FAST -> line.setting = LiftSpeed.FAST;
            // A name that fails validation clears the line's name rather than refusing the action.
            case RENAME -> line.name = MapNames.valid(packet.text()).orElse("");
            case ADD_CREW, REMOVE_CREW -> {
                // Crew changes need manage rights; crew members may operate but not change the
                // crew. A failed change returns before anything is marked or announced.
                if (!LiftLinking.mayManage(player, line) || !changeCrew(player, line, packet)) return false;
            }
        }
        // a rename also changes the name other players see
        LiftData.of(player.m_284548_()).m_77762_();
        if (packet.action() == ControlAction.RENAME) LiftManager.changed(player.m_284548_());
        LiftManager.announce(player.m_284548_(), line);
        show(player, box, line);
        return true;
    }

    private static boolean changeCrew(ServerPlayer player, LiftLine line, ControlActionPacket packet) {
        // Removal goes by the UUID in the packet, so an offline member can be removed.
        if (packet.action() == ControlAction.REMOVE_CREW) {
            return line.crew().remove(packet.crew()) != null; // the builder is not in the list; they cannot be removed
        }
        // An added member must be online on this server; an unknown UUID is refused.
        ServerPlayer added = player.f_8924_.m_6846_().m_11259_(packet.crew());
        // The builder is never put in the crew, which holds only operators besides the builder.
        if (added == null || added.m_20148_().equals(line.builder())) return false;
        // Adding an existing member again refreshes their stored name and keeps their place in the
        // crew's order.
        line.crew().put(added.m_20148_(), added.m_36316_().getName());
        return true;
    }

    /** The stop button's press: toggle the latch and bring the line's stop buttons in line with it. */
    public static void pressStop(ServerPlayer player, BlockPos button) {
        if (Permissions.refuses(player, Permissions.LIFT_OPERATE)) return;
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(button);
        if (!(state.m_60734_() instanceof StopButtonBlock)) return;
        LiftLine line = buttonLine(level, button).orElse(null);
        if (line == null) {
            tell(player, "no_lift_here");
            return;
        }
        // The press clears the latch only when the latch is set and this button shows pressed. A
        // set latch with a button showing released sets it again, and the refresh below then
        // brings that button down.
        boolean pushed = !line.stopped || !state.m_61143_(StopButtonBlock.PRESSED);
        line.stopped = pushed;
        LiftData.of(level).m_77762_();
        // Only buttons within reach of the two stations are matched here; the rest are matched by
        // syncButtons.
        refreshButtons(level, line.supports());
        LiftManager.announce(level, line);
        level.m_5594_(null, button, pushed ? SoundEvents.f_12444_ : SoundEvents.f_12443_,
            SoundSource.BLOCKS, 1.0f, 0.7f);
        tell(player, pushed ? "stop_pressed" : "stop_cleared");
    }

    /** Match the stop buttons near both stations to the line's latch. */
    static void refreshButtons(ServerLevel level, List<BlockPos> supports) {
        // The supports must not be empty. With a single support, the same station is scanned
        // twice.
        for (BlockPos station : List.of(supports.get(0), supports.get(supports.size() - 1))) {
            // This scans a 25×25×25 cube of 15625 positions per station, kept to a sphere of
            // squared radius 144, the same limit choose uses.
            int r = LiftLinking.REACH;
            for (BlockPos spot : BlockPos.m_121940_(station.m_7918_(-r, -r, -r), station.m_7918_(r, r, r))) {
                if (spot.m_123331_(station) <= r * r) refreshButton(level, spot);
            }
        }
    }

    static void syncButtons(ServerLevel level) {
        LiftData.of(level).ownedParts().forEach(spot -> refreshButton(level, spot));
    }

    private static void refreshButton(ServerLevel level, BlockPos spot) {
        if (!level.m_46749_(spot)) return;
        BlockState state = level.m_8055_(spot);
        if (!(state.m_60734_() instanceof StopButtonBlock)) return;
        // a button with no line nearby shows released
        boolean down = buttonLine(level, spot).map(line -> line.stopped).orElse(false);
        // The block is written only when it differs from the latch, which avoids needless block
        // updates.
        if (state.m_61143_(StopButtonBlock.PRESSED) != down) {
            level.m_7731_(spot, state.m_61124_(StopButtonBlock.PRESSED, down), 3);
        }
    }

    /** The line a control box belongs to: near its bottom station, preferring lines the player may operate. */
    private static Optional<LiftLine> boxLine(ServerPlayer player, BlockPos box) {
        // Lines the player may operate win over nearer ones. When none qualifies, another line can
        // still be chosen, which lets open answer not_crew.
        return choose(player.m_284548_(), box, false, line -> mayOperate(player, line));
    }

    /** The line a stop button belongs to: the nearest one with a station close by. */
    private static Optional<LiftLine> buttonLine(ServerLevel level, BlockPos spot) {
        return choose(level, spot, true, line -> false); // no line is preferred: anyone may press the stop button
    }

    /**
     * Lines whose squared reach exceeds 144 are left out. The rest are ranked 2 for passing the
     * credential plus 1 when the part's owner built the line, with ties going to the smaller
     * reach. For example, an operable line at reach 100 (rank 2) beats a nearer line at reach 9
     * whose builder owns the part (rank 1).
     */
    private static Optional<LiftLine> choose(ServerLevel level, BlockPos spot, boolean anywhere, Predicate<LiftLine> credential) {
        Optional<UUID> own = LiftData.of(level).owner(spot);
        LiftLine chosen = null;
        int chosenRank = 0; // 2 for a preferred line, plus 1 when the part's owner built the line
        double chosenReach = 0.0;
        for (LiftLine line : LiftData.of(level).lines().values()) {
            double reach = reach(line, spot, anywhere);
            if (reach > LiftLinking.REACH * LiftLinking.REACH) continue;
            int rank = (credential.test(line) ? 2 : 0) + (own.map(line.builder()::equals).orElse(false) ? 1 : 0);
            // The comparison is strictly less, so on equal rank and reach the earlier line in map
            // order is kept.
            if (chosen == null || rank > chosenRank || (rank == chosenRank && reach < chosenReach)) {
                chosen = line;
                chosenRank = rank;
                chosenReach = reach;
            }
        }
        return Optional.ofNullable(chosen);
    }

    /**
     * Without anywhere, only the first support counts; with it, the nearer of the first and last
     * supports counts. The supports must not be empty.
     */
    private static double reach(LiftLine line, BlockPos spot, boolean anywhere) {
        double bottom = line.supports().get(0).m_123331_(spot);
        return anywhere ? Math.min(bottom, line.supports().get(line.supports().size() - 1).m_123331_(spot)) : bottom;
    }

    private static void show(ServerPlayer player, BlockPos box, LiftLine line) {
        java.util.List<ControlScreenPacket.Member> members = new java.util.ArrayList<>();
        // Crew members come first, marked true, then online players who are neither builder nor
        // crew, marked false. The builder is never listed.
        line.crew().forEach((id, name) -> members.add(new ControlScreenPacket.Member(id, name, true)));
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (!other.m_20148_().equals(line.builder()) && !line.crew().containsKey(other.m_20148_())) {
                members.add(new ControlScreenPacket.Member(other.m_20148_(), other.m_36316_().getName(), false));
            }
        }
        SkiNetwork.send(PacketDistributor.PLAYER.with(() -> player), new ControlScreenPacket(
            box, line.on, line.stopped, line.powered, line.setting, LiftLinking.mayManage(player, line),
            members, line.name, number(player.m_284548_(), line)));
    }

    /** A line's 1-based number in the level's line order. */
    public static int number(ServerLevel level, LiftLine line) {
        int number = 1;
        for (LiftLine other : LiftData.of(level).lines().values()) {
            if (other == line) return number;
            number++;
        }
        return number;
    }

    private static void tell(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_("message.sytalio.lift." + key), true);
    }
}
