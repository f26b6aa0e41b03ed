/*
 * Game tests that drive a built lift through its control box and stop buttons. They check who may
 * operate, rename or edit the crew, how far away a request is still accepted, how stops are set
 * and cleared, how button state follows the lift, and how the speed moves towards a new setting.
 * Each test runs inside controls(), which wraps LiftGameTests.withLift, moves the builder beside
 * the box and builds a Controls record around the built line. Every player joined through that
 * record leaves afterwards, even if the body throws. The line only moves when a test calls tick,
 * which drives LiftManager.tickLine directly.
 */
package dev.sytalio.common.lift;

import dev.sytalio.common.TestPlayers;
import dev.sytalio.common.lift.LiftGameTests.Site;
import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.ControlAction;
import dev.sytalio.lift.LiftSpeed;
import dev.sytalio.net.lift.ControlActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Operating the lift from its control boxes. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class ControlGameTests {

    /**
     * All-zero UUID passed as the crew argument by every action here that does not name a crew
     * member.
     */
    private static final UUID NOBODY = new UUID(0, 0);

    /**
     * Per-test bundle: players is a mutable list that player() appends to so that controls() can
     * make each joined player leave in its finally block.
     */
    private record Controls(GameTestHelper helper, Site site, LiftLine line, List<ServerPlayer> players) {

        /** A player standing by the box. */
        ServerPlayer player(int permissionLevel) {
            // A fresh random UUID per call gives a distinct player each time, so two calls with
            // the same level are never the same person.
            ServerPlayer player = TestPlayers.join(helper, UUID.randomUUID(), permissionLevel);
            players.add(player);
            standBy(player);
            return player;
        }

        void standBy(ServerPlayer player) {
            // Two blocks off the box, matching standingBy, so any player placed here is within
            // reach of it.
            Vec3 at = Vec3.m_82539_(site.at(Site.BOX).m_122030_(2));
            player.m_8999_(helper.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        }

        boolean apply(ServerPlayer player, ControlAction action) {
            return apply(player, action, NOBODY);
        }

        /**
         * Sends the box position, the action and the crew id as one packet; the tests read the
         * returned boolean as whether the action was accepted.
         */
        boolean apply(ServerPlayer player, ControlAction action, UUID crew) {
            return LiftControls.apply(player, new ControlActionPacket(site.at(Site.BOX), action, crew));
        }

        /**
         * Renames use the four-argument packet, whose text field carries the new name.
         */
        boolean rename(ServerPlayer player, String text) {
            return LiftControls.apply(player,
                    new ControlActionPacket(site.at(Site.BOX), ControlAction.RENAME, NOBODY, text));
        }

        /**
         * Takes a test-relative position and reads the button block's PRESSED property there.
         */
        boolean pressed(BlockPos button) {
            return helper.m_177232_(button).m_61143_(StopButtonBlock.PRESSED);
        }

        /**
         * pressStop takes an absolute position, so the relative button position is converted
         * through site.at first.
         */
        void press(ServerPlayer player, BlockPos button) {
            LiftControls.pressStop(player, site.at(button));
        }

        /**
         * Ticks only this line, once per loop pass, so 20 means twenty ticks of lift movement and
         * nothing else.
         */
        void tick(int ticks) {
            for (int i = 0; i < ticks; i++) {
                LiftManager.tickLine(helper.m_177100_(), line);
            }
        }
    }

    /**
     * The try/finally makes sure added players are removed even when a check inside body fails.
     */
    private static void controls(GameTestHelper helper, Consumer<Controls> body) {
        LiftGameTests.withLift(helper, site -> {
            standingBy(site);
            Controls controls = new Controls(helper, site, site.built(), new ArrayList<>());
            try {
                body.accept(controls);
            } finally {
                controls.players().forEach(TestPlayers::leave);
            }
        });
    }

    /**
     * Same spot as Controls.standBy, applied to the builder before any Controls exists.
     */
    private static void standingBy(Site site) {
        Vec3 at = Vec3.m_82539_(site.at(Site.BOX).m_122030_(2));
        site.builder().m_8999_(site.helper().m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
    }

    @GameTest(m_177046_ = "lift")
    public static void crewOperateAndStrangersCannot(GameTestHelper helper) {
        controls(helper, c -> {
            ServerPlayer builder = c.site().builder();
            // The builder may operate the lift without having been added to the crew.
            LiftGameTests.check(helper, c.apply(builder, ControlAction.SWITCH_ON) && c.line().on, "builder refused");

            ServerPlayer stranger = c.player(0);
            // A refused action must also leave the line as it was: still on, and still at NORMAL
            // speed in the next check.
            LiftGameTests.check(helper, !c.apply(stranger, ControlAction.SWITCH_OFF) && c.line().on, "stranger obeyed");
            LiftGameTests.check(helper, !c.apply(stranger, ControlAction.FAST) && c.line().setting == LiftSpeed.NORMAL,
                    "stranger changed speed");

            // Crew is added by UUID through the crew argument; after this the same stranger is
            // obeyed.
            LiftGameTests.check(helper, c.apply(builder, ControlAction.ADD_CREW, stranger.m_20148_()), "could not add");
            LiftGameTests.check(helper, c.apply(stranger, ControlAction.SWITCH_OFF) && !c.line().on, "crew refused");
            LiftGameTests.check(helper, c.apply(stranger, ControlAction.SLOW) && c.line().setting == LiftSpeed.SLOW,
                    "crew could not slow it");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void theBuilderCanNameTheirLiftAndBlankClearsIt(GameTestHelper helper) {
        controls(helper, c -> {
            ServerPlayer builder = c.site().builder();

            // Surrounding spaces are trimmed: "  Summit Chair " is stored as "Summit Chair".
            LiftGameTests.check(helper, c.rename(builder, "  Summit Chair ") && c.line().name.equals("Summit Chair"),
                    "named " + c.line().name);
            // A name of only spaces trims to nothing and is accepted, clearing the name to empty.
            LiftGameTests.check(helper, c.rename(builder, "   ") && c.line().name.isEmpty(),
                    "blank left " + c.line().name);
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void crewCanRenameAndAStrangerCannot(GameTestHelper helper) {
        controls(helper, c -> {
            ServerPlayer builder = c.site().builder();
            ServerPlayer stranger = c.player(0);
            // Setup only; its result is not checked here.
            c.rename(builder, "Summit Chair");

            LiftGameTests.check(helper, !c.rename(stranger, "Mine") && c.line().name.equals("Summit Chair"),
                    "stranger renamed it");

            c.apply(builder, ControlAction.ADD_CREW, stranger.m_20148_());
            LiftGameTests.check(helper, c.rename(stranger, "Eagle Chair") && c.line().name.equals("Eagle Chair"),
                    "crew refused");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void aNameIsCutAndCleanedAndAFarRenameIsRefused(GameTestHelper helper) {
        controls(helper, c -> {
            ServerPlayer builder = c.site().builder();
            // Thirty characters are cut down to the first 24.
            c.rename(builder, "x".repeat(30));
            LiftGameTests.check(helper, c.line().name.equals("x".repeat(24)), "cut to " + c.line().name);

            // The section-sign formatting code is stripped: "§cRed Run" is stored as "Red Run".
            c.rename(builder, "§cRed Run");
            LiftGameTests.check(helper, c.line().name.equals("Red Run"), "cleaned to " + c.line().name);

            // At the top of the route the box is out of reach, so the rename is refused and the
            // old name stays.
            Vec3 far = Vec3.m_82539_(c.site().at(Site.TOP));
            builder.m_8999_(helper.m_177100_(), far.f_82479_, far.f_82480_, far.f_82481_, 0.0F, 0.0F);
            LiftGameTests.check(helper, !c.rename(builder, "Far") && c.line().name.equals("Red Run"), "renamed from afar");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void eachLiftKeepsItsOwnNameAndNumber(GameTestHelper helper) {
        controls(helper, c -> {
            LiftData data = LiftData.of(helper.m_177100_());
            // A second line sharing this one's supports, heights, carrier and builder, registered
            // straight into the level data; the finally block takes it out again.
            LiftLine other = new LiftLine(UUID.randomUUID(), c.line().supports(), c.line().heights(), c.line().carrier(),
                    c.site().builder().m_20148_());
            data.lines().put(other.id(), other);
            try {
                c.rename(c.site().builder(), "First");
                LiftGameTests.check(helper, other.name.isEmpty() && c.line().name.equals("First"), "names mixed up");

                // Numbers must be consecutive and at least 1, in either order: 3 and 4 passes, as
                // does 4 and 3, but 3 and 5 fails.
                int first = LiftControls.number(helper.m_177100_(), c.line());
                int second = LiftControls.number(helper.m_177100_(), other);
                LiftGameTests.check(helper, first >= 1 && second == first + 1
                        || second >= 1 && first == second + 1, "numbers " + first + " and " + second);
            } finally {
                data.lines().remove(other.id());
            }
        });
    }


    @GameTest(m_177046_ = "lift")
    public static void onlyBuilderAndOperatorsEditCrew(GameTestHelper helper) {
        controls(helper, c -> {
            ServerPlayer builder = c.site().builder();
            ServerPlayer member = c.player(0);
            // Joined but never added, so only the operator's request later puts this player in the
            // crew.
            ServerPlayer other = c.player(0);
            ServerPlayer operator = c.player(2);
            c.apply(builder, ControlAction.ADD_CREW, member.m_20148_());

            // A crew member cannot vouch in a friend.
            LiftGameTests.check(helper, !c.apply(member, ControlAction.ADD_CREW, other.m_20148_()), "crew added crew");
            // A crew member cannot even remove themselves.
            LiftGameTests.check(helper, !c.apply(member, ControlAction.REMOVE_CREW, member.m_20148_()), "crew removed crew");

            // An operator is not the builder, yet may edit the crew.
            LiftGameTests.check(helper, c.apply(operator, ControlAction.ADD_CREW, other.m_20148_()), "operator refused");
            // crew() is keyed by player UUID, so membership is checked by id.
            LiftGameTests.check(helper, c.line().crew().containsKey(other.m_20148_()), "not added");

            // A name that is not a player is refused.
            LiftGameTests.check(helper, !c.apply(builder, ControlAction.ADD_CREW, UUID.randomUUID()), "added a stranger id");

            // Once removed, the former member is refused, and the line stays off because nothing
            // in this test switched it on.
            LiftGameTests.check(helper, c.apply(builder, ControlAction.REMOVE_CREW, member.m_20148_()), "could not remove");
            LiftGameTests.check(helper, !c.apply(member, ControlAction.SWITCH_ON) && !c.line().on, "removed crew obeyed");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void actionsFromFarAwayAreRefused(GameTestHelper helper) {
        controls(helper, c -> {
            ServerPlayer builder = c.site().builder();

            // Far up the route, the box is out of reach.
            Vec3 far = Vec3.m_82539_(c.site().at(Site.TOP));
            builder.m_8999_(helper.m_177100_(), far.f_82479_, far.f_82480_, far.f_82481_, 0.0F, 0.0F);
            // The line must also stay off, showing the refused action had no effect.
            LiftGameTests.check(helper, !c.apply(builder, ControlAction.SWITCH_ON) && !c.line().on, "obeyed from afar");
            // Moves the builder back beside the box.
            c.standBy(builder);

            // No box at the position at all.
            LiftGameTests.check(helper, !LiftControls.apply(builder, new ControlActionPacket(c.site().at(Site.BOTTOM_STOP),
                    ControlAction.SWITCH_ON, NOBODY)), "obeyed without a box");

            // A box near the top is refused as well.
            BlockPos high = new BlockPos(8, 2, 40);
            // A second box is placed here and the builder stands right by it; being near a box is
            // still not enough for it to run this line.
            helper.m_177245_(high, LiftRegistry.CONTROL_BOX.get());
            Vec3 by = Vec3.m_82539_(c.site().at(high));
            builder.m_8999_(helper.m_177100_(), by.f_82479_, by.f_82480_, by.f_82481_, 0.0F, 0.0F);
            LiftGameTests.check(helper, !LiftControls.apply(builder,
                    new ControlActionPacket(c.site().at(high), ControlAction.SWITCH_ON, NOBODY)) && !c.line().on,
                    "top box obeyed");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void anyoneStopsAndClearsFromEitherStation(GameTestHelper helper) {
        controls(helper, c -> {
            // Anyone may stop the lift and clear the stop, from either station.
            ServerPlayer stranger = c.player(0);
            // The stranger stands at the bottom station and presses both buttons from there.
            Vec3 by = Vec3.m_82539_(c.site().at(Site.BOTTOM_STOP));
            stranger.m_8999_(helper.m_177100_(), by.f_82479_, by.f_82480_, by.f_82481_, 0.0F, 0.0F);

            // One press at the bottom stops the line and pushes both stations' buttons down.
            c.press(stranger, Site.BOTTOM_STOP);
            LiftGameTests.check(helper, c.line().stopped, "not stopped");
            LiftGameTests.check(helper, c.pressed(Site.BOTTOM_STOP) && c.pressed(Site.TOP_STOP), "buttons not both down");

            // A press at the other station clears the stop and raises both buttons.
            c.press(stranger, Site.TOP_STOP);
            LiftGameTests.check(helper, !c.line().stopped, "not cleared");
            LiftGameTests.check(helper, !c.pressed(Site.BOTTOM_STOP) && !c.pressed(Site.TOP_STOP), "buttons still down");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void clearingAStopDoesNotSwitchOn(GameTestHelper helper) {
        controls(helper, c -> {
            // The first press stops it; the second only clears the stop and leaves it off.
            c.press(c.site().builder(), Site.BOTTOM_STOP);
            c.press(c.site().builder(), Site.BOTTOM_STOP);
            LiftGameTests.check(helper, !c.line().stopped && !c.line().on, "switched on");

            // After 20 ticks the clock speed must still be exactly zero.
            c.tick(20);
            LiftGameTests.check(helper, c.line().clock.speed() == 0.0, "moving");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void takingDownAStoppedLiftReleasesItsButtons(GameTestHelper helper) {
        controls(helper, c -> {
            // Taking down a lift while it is stopped must still release its buttons.
            c.press(c.site().builder(), Site.BOTTOM_STOP);
            LiftLinking.dismantle(helper.m_177100_(), c.line());
            LiftGameTests.check(helper, !c.pressed(Site.BOTTOM_STOP) && !c.pressed(Site.TOP_STOP),
                    "buttons still down");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void aButtonStopsItsPlacersLift(GameTestHelper helper) {
        controls(helper, c -> {
            // A button belongs to the lift of whoever placed it, not to the nearest lift.
            MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(helper.m_177100_().m_46472_(), helper.m_177100_(), c.site().at(Site.TOP_STOP)),
                    helper.m_177100_().m_8055_(c.site().at(Site.TOP_STOP).m_7495_()),
                    c.site().builder()));

            ServerPlayer neighbour = c.player(0);
            // The neighbour's line starts at this station and runs to (2, 2, 20); it is dismantled
            // in the finally block.
            BlockPos theirs = new BlockPos(2, 2, 43);
            helper.m_177245_(theirs, LiftRegistry.STATION.get());
            LiftLine second = new LiftLine(UUID.randomUUID(),
                    List.of(c.site().at(theirs), c.site().at(new BlockPos(2, 2, 20))),
                    List.of(4, 4), Carrier.CHAIR_2, neighbour.m_20148_());
            LiftData.of(helper.m_177100_()).lines().put(second.id(), second);
            try {
                // The neighbour presses the builder's button, and it must stop the builder's line
                // rather than their own.
                c.press(neighbour, Site.TOP_STOP);
                LiftGameTests.check(helper, c.line().stopped && !second.stopped, "stopped the nearer lift instead");
            } finally {
                LiftLinking.dismantle(helper.m_177100_(), second);
            }
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void speedSettingChangesGradually(GameTestHelper helper) {
        controls(helper, c -> {
            c.apply(c.site().builder(), ControlAction.SWITCH_ON);
            // After 60 ticks the clock must sit exactly on the normal speed of 0.2.
            c.tick(60);
            LiftGameTests.check(helper, c.line().clock.speed() == 0.2, "speed " + c.line().clock.speed());

            c.apply(c.site().builder(), ControlAction.FAST);
            c.tick(1);
            // One tick after choosing FAST, the speed has risen by less than 0.01; after 40 more
            // it must equal 0.3 exactly.
            LiftGameTests.check(helper, c.line().clock.speed() < 0.21, "jumped to " + c.line().clock.speed());
            c.tick(40);
            LiftGameTests.check(helper, c.line().clock.speed() == 0.3, "speed " + c.line().clock.speed());
        });
    }

    /**
     * Sets PRESSED directly on the block without touching the line, so the button can disagree
     * with the lift.
     */
    private static void force(Controls c, BlockPos button, boolean down) {
        c.helper().m_177252_(button, c.helper().m_177232_(button).m_61124_(StopButtonBlock.PRESSED, down));
    }

    @GameTest(m_177046_ = "lift")
    public static void aStaleButtonNeverRestartsALift(GameTestHelper helper) {
        controls(helper, c -> {
            ServerPlayer someone = c.site().builder();

            // The button shows down while the line is not stopped, yet pressing it still stops the
            // line, because the press acts on the line's state.
            force(c, Site.TOP_STOP, true);
            c.press(someone, Site.TOP_STOP);
            LiftGameTests.check(helper, c.line().stopped, "a button left down did not stop a running lift");

            // A button left up must not restart a stopped lift; pressing it only brings
            // the button up to date.
            force(c, Site.TOP_STOP, false);
            // Now the button shows up while the line is stopped; the press leaves the line stopped
            // and only pushes the button down.
            c.press(someone, Site.TOP_STOP);
            LiftGameTests.check(helper, c.line().stopped, "a button left up restarted a stopped lift");
            LiftGameTests.check(helper, c.pressed(Site.TOP_STOP), "button not brought up to date");

            // Pressed again, it now means what it says.
            c.press(someone, Site.TOP_STOP);
            LiftGameTests.check(helper, !c.line().stopped, "could not clear");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void buttonsCatchUpWithTheirLift(GameTestHelper helper) {
        controls(helper, c -> {
            // Buttons follow their lift's stopped state when the lifts are verified.
            MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(helper.m_177100_().m_46472_(), helper.m_177100_(), c.site().at(Site.TOP_STOP)),
                    helper.m_177100_().m_8055_(c.site().at(Site.TOP_STOP).m_7495_()),
                    c.site().builder()));
            // stopped is set directly, without a press, so only verify can bring the button into
            // line.
            c.line().stopped = true;
            LiftManager.verify(helper.m_177100_());
            LiftGameTests.check(helper, c.pressed(Site.TOP_STOP), "still up on a stopped lift");

            c.line().stopped = false;
            LiftManager.verify(helper.m_177100_());
            LiftGameTests.check(helper, !c.pressed(Site.TOP_STOP), "still down on a cleared lift");
        });
    }
}
