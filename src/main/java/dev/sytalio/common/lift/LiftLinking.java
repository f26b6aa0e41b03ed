package dev.sytalio.common.lift;

import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.LiftPath;
import dev.sytalio.lift.LineRules;
import dev.sytalio.lift.Point;
import dev.sytalio.lift.Way;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** Turns a chain of supports chosen by a player into a registered line: the part checks, the line rules,
 *  the accessory reach, the clearance walk, then the registration. */
public final class LiftLinking
{
    /** How close a control box or stop button has to sit to the station it works for. */
    static final int REACH = 12;

    /** The outcome of a linking attempt: the new line on success, or one exact reason why not. */
    public record Result(@Nullable LiftLine line, @Nullable Component refusal) {}

    private LiftLinking()
    {
    }

    /**
     * Checks run in a fixed order and the first failure is returned: parts, line rules,
     * accessories, clearance, landing spots. Nothing is stored unless every check passes.
     */
    public static Result link(final ServerLevel level, final ServerPlayer builder, final List<BlockPos> supports)
    {
        // An empty list gives -1 and a single support gives 0, so both are refused before any
        // block is looked at.
        final int last = supports.size() - 1;
        if (last < 1)
        {
            return refuse("need_two");
        }

        // Judge the parts on their own before fitting them together, so the player is told about a part
        // that is the wrong kind, already taken, or somebody else's before any problem with the spans.
        final List<Integer> heights = new ArrayList<>();
        // This catches a position listed twice in the same chain, which lineAt cannot, because
        // this line is not registered yet.
        final HashSet<BlockPos> seen = new HashSet<>();
        for (int i = 0; i <= last; i++)
        {
            final BlockPos pos = supports.get(i);
            // The first and last supports must be stations and everything between them towers.
            // With exactly two supports, both must be stations.
            final boolean end = i == 0 || i == last;
            final Block block = level.m_8055_(pos).m_60734_();
            if (end ? !(block instanceof StationBlock) : !(block instanceof TowerBlock))
            {
                return refuse(end ? "not_station" : "not_tower", pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            }
            if (!seen.add(pos) || lineAt(level, pos).isPresent())
            {
                return refuse("used", pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            }
            if (!mayUse(level, builder, pos))
            {
                return refuse("not_placed", pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            }
            // Each tower contributes the height it was set to; anything else counts as height 4.
            heights.add(level.m_7702_(pos) instanceof TowerBlockEntity tower ? tower.height() : 4);
        }

        // heights is filled in the same order as supports, so index i in each refers to the same
        // support.
        final List<Point> points = LiftLine.points(supports, heights);
        final List<LineRules.Problem> problems = LineRules.check(points);
        if (!problems.isEmpty())
        {
            // Only the first problem is reported, even when several spans break the rules.
            return new Result(null, describe(problems.get(0), supports));
        }

        // A run needs one box near the bottom station to drive it and a stop button at each end.
        if (!hasNear(level, builder, supports.get(0), LiftRegistry.CONTROL_BOX.get()))
        {
            return refuse("no_control_box");
        }
        for (final BlockPos station : List.of(supports.get(0), supports.get(last)))
        {
            if (!hasNear(level, builder, station, LiftRegistry.STOP_BUTTON.get()))
            {
                return refuse("no_stop_button", coordinates(station));
            }
        }

        // Every line uses the two-seat chair, and its whole path has to be clear.
        final Carrier carrier = Carrier.CHAIR_2;
        final Optional<BlockPos> obstacle =
                LiftClearance.firstObstruction(level, LiftPath.of(points, carrier.laneOffset()), carrier);
        if (obstacle.isPresent())
        {
            final BlockPos pos = obstacle.get();
            return refuse("blocked", pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }

        // The line is built before the landing check because unloadSpot needs it. On refusal it is
        // simply dropped and never registered.
        final LiftLine line = new LiftLine(UUID.randomUUID(), supports, heights, carrier, builder.m_20148_());

        // Every unloading point needs a spot to stand on; refused here rather than at the moment somebody
        // disembarks.
        for (final Way way : Way.values())
        {
            final Vec3 spot = LiftBoarding.unloadSpot(line, way);
            if (!Footing.isLanding(level, spot))
            {
                return refuse("no_room", coordinates(BlockPos.m_274446_(spot)));
            }
        }

        // The record is stored and marked before clients are told, so the broadcast from changed
        // already includes the new line.
        final LiftData data = LiftData.of(level);
        data.lines().put(line.id(), line);
        data.m_77762_();

        LiftManager.changed(level);
        powerChanged(level, line);
        return new Result(line, null);
    }

    /** Turn a broken rule into a message naming the two supports of the offending span by coordinate. */
    public static MutableComponent describe(final LineRules.Problem problem, final List<BlockPos> supports)
    {
        // span + 1 is read as well, so span must be below supports.size() - 1.
        final int span = problem.span();
        return Component.m_237110_("message.sytalio.lift.rule." + problem.kind().name().toLowerCase(Locale.ROOT),
                new Object[]{coordinates(supports.get(span)), coordinates(supports.get(span + 1))});
    }

    private static String coordinates(final BlockPos pos)
    {
        return pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
    }

    private static Result refuse(final String reason, final Object... details)
    {
        // details fill the arguments of the translation key, such as coordinates for the "used" or
        // "blocked" messages.
        return new Result(null, Component.m_237110_("message.sytalio.lift." + reason, details));
    }

    /**
     * Scans a 25 by 25 by 25 cube (15,625 positions) and keeps those within squared distance 144
     * (REACH 12). A matching block the builder may not use does not count.
     */
    private static boolean hasNear(final ServerLevel level, final ServerPlayer builder, final BlockPos station, final Block wanted)
    {
        for (final BlockPos pos : BlockPos.m_121940_(station.m_7918_(-REACH, -REACH, -REACH), station.m_7918_(REACH, REACH, REACH)))
        {
            if (pos.m_123331_(station) <= REACH * REACH
                    && level.m_8055_(pos).m_60713_(wanted)
                    && mayUse(level, builder, pos))
            {
                return true;
            }
        }
        return false;
    }

    /** Remove a line's record, release everything riding it and refresh the controls that drove it. */
    public static void dismantle(final ServerLevel level, final LiftLine line)
    {
        final LiftData data = LiftData.of(level);
        // Dismantling an unregistered line does nothing, so a second call for the same line is
        // harmless.
        if (!data.lines().containsKey(line.id()))
        {
            return;
        }
        // Riders are released while the line is still registered. Buttons and the station are
        // refreshed only after the record is gone.
        LiftBoarding.releaseAll(level, line);
        data.lines().remove(line.id());
        LiftControls.refreshButtons(level, line.supports());
        powerChanged(level, line);
        data.m_77762_();
        LiftManager.changed(level);
    }

    /** Tell the bottom station, if its chunk is loaded, that the line it feeds has changed. */
    private static void powerChanged(final ServerLevel level, final LiftLine line)
    {
        final BlockPos bottom = line.supports().get(0);
        if (level.m_46749_(bottom) && level.m_7702_(bottom) instanceof StationBlockEntity station)
        {
            station.powerChanged();
        }
    }

    /**
     * Set a tower to the height its operator chose, clamped to 4..24.
     *
     * <p>A loose tower only needs the player's claim; a tower in a line also needs the player to manage the
     * line, nobody aboard, and the changed line to still pass the rules and clearance.</p>
     *
     * @return the message that answers the player, good or not.
     */
    public static Component resize(final ServerLevel level, final ServerPlayer player, final TowerBlockEntity tower, final int wanted)
    {
        // The requested height is clamped first, so 30 becomes 24 and 1 becomes 4, and the clamped
        // value is what gets checked and reported.
        final int height = Mth.m_14045_(wanted, TowerBlockEntity.MIN, TowerBlockEntity.MAX);
        final Optional<LiftLine> found = lineAt(level, tower.m_58899_());

        // A tower that is in no line is checked against its owner like any other part.
        if (found.isEmpty() && !mayUse(level, player, tower.m_58899_()))
        {
            return Component.m_237115_("message.sytalio.lift.not_yours");
        }
        if (found.isPresent())
        {
            final LiftLine line = found.get();
            if (!mayManage(player, line))
            {
                return Component.m_237115_("message.sytalio.lift.not_yours");
            }
            if (LiftBoarding.anyoneAboard(level, line))
            {
                return Component.m_237115_("message.sytalio.lift.riders_aboard");
            }

            // lineAt matched on supports.contains, so this index is never -1.
            final int support = line.supports().indexOf(tower.m_58899_());
            // This is a copy, so the line's own heights stay untouched when the change is refused.
            final List<Integer> heights = new ArrayList<>(line.heights());
            heights.set(support, height);
            final List<Point> points = LiftLine.points(line.supports(), heights);
            if (!LineRules.check(points).isEmpty()
                    || LiftClearance.firstObstruction(level, LiftPath.of(points, line.carrier().laneOffset()), line.carrier()).isPresent())
            {
                return Component.m_237115_("message.sytalio.lift.wont_fit");
            }

            // Called before the stored height changes.
            LiftBoarding.endAbsentRides(level, line);
            line.setHeight(support, height);
            LiftData.of(level).m_77762_();
            LiftManager.changed(level);
        }

        // Reached by a loose tower, or by a line tower only after every check passed. The block
        // entity is always updated last.
        tower.setHeight(height);
        return Component.m_237110_("message.sytalio.lift.height", new Object[]{height});
    }

    public static Optional<LiftLine> lineAt(final ServerLevel level, final BlockPos support)
    {
        // Returns the first match. link refuses a support that is already in a line, so a support
        // belongs to at most one line.
        return LiftData.of(level).lines().values().stream().filter(line -> line.supports().contains(support)).findFirst();
    }

    private static boolean mayUse(final ServerLevel level, final ServerPlayer player, final BlockPos part)
    {
        // A part with no recorded owner may be used by anyone. Here the missing owner counts as
        // allowed, unlike in mayBreakAccessory.
        return player.m_20310_(2) || LiftData.of(level).owner(part).map(player.m_20148_()::equals).orElse(true);
    }

    /**
     * Who may take a control box or stop button off the wall: an operator, whoever placed it, or anyone
     * allowed to manage every line that has it in reach.
     */
    public static boolean mayBreakAccessory(final ServerLevel level, final ServerPlayer player, final BlockPos accessory)
    {
        return player.m_20310_(2)
                // Somebody who placed it may take it down again.
                || LiftData.of(level).owner(accessory).map(player.m_20148_()::equals).orElse(false)
                // Otherwise the player must manage every line in reach; with no line in reach, anyone may.
                || LiftData.of(level).lines().values().stream()
                        .filter(line -> inReach(line, accessory))
                        .allMatch(line -> mayManage(player, line));
    }

    private static boolean inReach(final LiftLine line, final BlockPos accessory)
    {
        // Only the two end stations count for reach. A box near a tower alone belongs to no line.
        return line.supports().get(0).m_123331_(accessory) <= REACH * REACH
                || line.supports().get(line.supports().size() - 1).m_123331_(accessory) <= REACH * REACH;
    }

    /** Who may alter a line rather than merely use it: its builder or an operator. */
    public static boolean mayManage(final ServerPlayer player, final LiftLine line)
    {
        return player.m_20148_().equals(line.builder()) || player.m_20310_(2);
    }
}
