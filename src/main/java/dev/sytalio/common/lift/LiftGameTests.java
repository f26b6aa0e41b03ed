/*
 * Runs in-game tests of the lift feature: linking supports into a line and the refusals that can
 * stop it, the linking tool's picks, who may break or link parts, tower height, ticking a line,
 * and saving and loading lift data. Most tests go through withLift, which lays out one fixed site,
 * hands the body a Site record, then dismantles every line using the site's bottom station and
 * removes the joined builder. Site turns the fixed relative positions into absolute ones and wraps
 * LiftLinking.link with the builder as the player. LiftData for the level is shared by every test,
 * both its lines and its per-position owners, so each test that adds a line, a claim or a spare
 * part undoes it itself or relies on withLift to clear it. check turns each expectation into a
 * named failure message.
 */
package dev.sytalio.common.lift;

import dev.sytalio.common.TestPlayers;
import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.LiftClock;
import dev.sytalio.lift.LiftSpeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Lift linking, loading, and the build rules, run in-game. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class LiftGameTests {
    /**
     * Does nothing while ok holds; otherwise the message goes to the helper, so every failure text
     * below names the part or value that broke the expectation.
     */
    static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.m_177284_(message);
    }

    /** A lift built on a stone floor. */
    record Site(GameTestHelper helper, ServerPlayer builder) {
        /** Reference positions, relative to the structure corner, above the floor. */
        static final BlockPos BOTTOM = new BlockPos(5, 2, 4);

        /**
         * TOWER is 19 blocks along z from both BOTTOM (z 4) and TOP (z 42), and all three share x
         * 5, so the supports form one straight span along z.
         */
        static final BlockPos TOWER = new BlockPos(5, 2, 23);
        static final BlockPos TOP = new BlockPos(5, 2, 42);
        /** A control box within the bottom station's reach. */
        static final BlockPos BOX = new BlockPos(1, 2, 3);
        /** A stop button inside each station's emergency-stop reach. */
        static final BlockPos BOTTOM_STOP = new BlockPos(1, 2, 5);
        /**
         * Each station has its own button: BOTTOM_STOP is 4 across and 1 along from BOTTOM, and
         * TOP_STOP is 4 across and 1 along from TOP. BOTTOM_STOP and TOP_STOP are 38 apart in z,
         * so removing buttons around one station leaves the other's in place.
         */
        static final BlockPos TOP_STOP = new BlockPos(1, 2, 43);

        /**
         * LiftLinking, LiftData and the ownership events receive positions converted here, while
         * the helper's block calls in these tests take the unconverted relative ones.
         */
        BlockPos at(BlockPos relative) {
            return helper.m_177449_(relative);
        }

        /**
         * The order is bottom, tower, top; linksStationsAndTower compares line.supports() with
         * this list, so the link result is expected to keep the order it is given.
         */
        List<BlockPos> supports() {
            return List.of(at(BOTTOM), at(TOWER), at(TOP));
        }

        /** Attempts a build with the supports given. */
        LiftLinking.Result link() {
            // Each call is a fresh attempt with the current blocks, so a test can change the site
            // between calls and link again; the Result carries either a line or a refusal.
            return LiftLinking.link(helper.m_177100_(), builder, supports());
        }

        /** A build that must succeed. */
        LiftLine built() {
            var result = link();
            // A missing line puts the refusal component in the failure message; the method still
            // returns result.line() afterwards.
            if (result.line() == null) helper.m_177284_("not linked: " + result.refusal());
            return result.line();
        }

        /**
         * Keeps only lines whose supports include the absolute bottom station, so lines elsewhere
         * in the shared level are not counted; a line without that station, such as the diagonal
         * or neighbour lines below, is also missed by withLift's cleanup.
         */
        Collection<LiftLine> lines() {
            return LiftData.of(helper.m_177100_()).lines().values().stream()
                .filter(line -> line.supports().contains(at(BOTTOM)))
                .toList();
        }
    }

    /** Sets up a lift site with every part the link rules need. */
    static void withLift(GameTestHelper helper, Consumer<Site> body) {
        // The floor covers x 0 to 10 and z 0 to 47 at height 1, the same footprint as the snow box
        // in buried, and reaches past TOP_STOP at z 43.
        for (int x = 0; x < 11; x++) for (int z = 0; z < 48; z++) {
            helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
        }
        for (BlockPos part : List.of(Site.BOTTOM, Site.TOWER, Site.TOP, Site.BOX,
                                     Site.BOTTOM_STOP, Site.TOP_STOP)) {
            // Stored owners at every site position are dropped before any block is placed, so a
            // claim left by an earlier test at the same absolute position cannot decide this
            // test's links or breaks.
            LiftData.of(helper.m_177100_()).forgetOwner(helper.m_177449_(part));
        }
        helper.m_177245_(Site.BOTTOM, LiftRegistry.STATION.get());
        helper.m_177245_(Site.TOP, LiftRegistry.STATION.get());
        helper.m_177245_(Site.TOWER, LiftRegistry.TOWER.get());
        ((TowerBlockEntity) helper.m_177347_(Site.TOWER)).setHeight(6);
        // Any control box or stop button within 12 blocks of either station is removed before the
        // site's own are placed, so leftovers from earlier tests, such as the buttons at (5, 2,
        // 22) or (2, 2, 40), cannot meet the link rules and only the three placed next are in
        // reach.
        for (BlockPos station : List.of(Site.BOTTOM, Site.TOP)) {
            removeWithinReach(helper, helper.m_177449_(station), LiftRegistry.CONTROL_BOX.get());
            removeWithinReach(helper, helper.m_177449_(station), LiftRegistry.STOP_BUTTON.get());
        }
        helper.m_177245_(Site.BOX, LiftRegistry.CONTROL_BOX.get());
        helper.m_177245_(Site.BOTTOM_STOP, LiftRegistry.STOP_BUTTON.get());
        helper.m_177245_(Site.TOP_STOP, LiftRegistry.STOP_BUTTON.get());
        // The builder joins only after the site is set up; the finally block then dismantles lines
        // and removes the builder even when the body's checks end the test early.
        var site = new Site(helper, TestPlayers.join(helper));
        try {
            body.accept(site);
        } finally {
            // The lines are copied into a fixed list first, so the loop does not walk site.lines()
            // while dismantle runs against the same LiftData.
            for (var line : List.copyOf(site.lines())) {
                LiftLinking.dismantle(helper.m_177100_(), line);
            }
            TestPlayers.leave(site.builder());
        }
        // Reached only when the body and cleanup finish without throwing; a thrown failure passes
        // through the finally block and skips this call.
        helper.m_177412_();
    }

    /** Fills the air above the floor with deep sloped snow while the body runs. */
    static void buried(GameTestHelper helper, Runnable body) {
        // Each filled position is recorded so that only those are reset afterwards, leaving the
        // blocks the test itself placed.
        List<BlockPos> snow = new ArrayList<>();
        // The box spans x 0 to 10, y 2 to 4 and z 0 to 47, three layers above the floor; only
        // positions that pass the state test are filled, so the site's parts stay in place.
        for (var pos : BlockPos.m_121976_(0, 2, 0, 10, 4, 47)) {
            if (helper.m_177232_(pos).m_60795_()) {
                snow.add(pos.m_7949_());
                helper.m_177252_(pos, SlopeSnowBlock.of(8, 0, true));
            }
        }
        try {
            body.run();
        } finally {
            // Reset runs in finally, so the snow goes even when the body fails.
            snow.forEach(p -> helper.m_177245_(p, Blocks.f_50016_));
        }
    }

    @GameTest(m_177046_ = "lift")
    public static void aLiftLinksThroughDeepSlopedSnow(GameTestHelper helper) {
        // buried runs inside withLift, so the snow fills only what is left around the placed parts
        // and is removed before withLift dismantles the line; site::built must still link with the
        // snow in place.
        withLift(helper, site -> buried(helper, site::built));
    }

    /** The translation key of a lift message, so the tests compare meaning not wording. */
    static String key(Component message) {
        // Returns the key only for a non-null message with translatable contents and the empty
        // string otherwise, so a missing or plain refusal fails the comparison in refused instead
        // of throwing.
        return message != null && message.m_214077_() instanceof TranslatableContents text
            ? text.m_237508_() : "";
    }

    /**
     * Needs both conditions: no line was made, and the refusal's key matches the reason.
     */
    private static void refused(GameTestHelper helper, LiftLinking.Result result, String reason) {
        check(helper, result.line() == null, "linked despite " + reason);
        // The expected key is the reason with a fixed prefix. For example, "blocked" gives
        // "message.sytalio.lift.blocked".
        check(helper, key(result.refusal()).equals("message.sytalio.lift." + reason),
            "wanted " + reason + ", got " + key(result.refusal()));
    }

    @GameTest(m_177046_ = "lift")
    public static void linksStationsAndTower(GameTestHelper helper) {
        withLift(helper, site -> {
            var line = site.built();
            check(helper, site.lines().size() == 1, "not stored");
            check(helper, line.builder().equals(site.builder().m_20148_()), "wrong builder");
            // A freshly linked line is expected to be switched off and set to NORMAL;
            // savedLineLoadsTheSame changes both to show they are saved.
            check(helper, !line.on && line.setting == LiftSpeed.NORMAL,
                "should start off at normal speed");
            check(helper, line.supports().equals(site.supports()), "supports " + line.supports());
            // The cable runs at each support's height above the ground.
            double ground = site.at(Site.BOTTOM).m_123342_();
            // Point 0 belongs to the bottom station and point 1 to the tower of height 6. For
            // example, with the bottom station at y 66 the checks want 70 and 72.
            check(helper, line.points().get(0).y() == ground + 4
                && line.points().get(1).y() == ground + 6,
                "cable " + line.points());
        });
    }

    /**
     * station is absolute; the scan covers a cube of 25 blocks per side centred on it, offsets -12
     * to +12, which is 15,625 positions, and sets each matching block to the default state of
     * Blocks.f_50016_ with flag 3.
     */
    private static void removeWithinReach(GameTestHelper helper, BlockPos station, Block part) {
        for (var pos : BlockPos.m_121940_(station.m_7918_(-12, -12, -12),
                station.m_7918_(12, 12, 12))) {
            if (helper.m_177100_().m_8055_(pos).m_60713_(part)) {
                helper.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    @GameTest(m_177046_ = "lift")
    public static void refusesWithoutAControlBox(GameTestHelper helper) {
        withLift(helper, site -> {
            // BOX sits 4 across and 1 along from BOTTOM and is the only box; TOP is 39 blocks away
            // in z, so after this removal no box lies within 12 of either station.
            removeWithinReach(helper, site.at(Site.BOTTOM), LiftRegistry.CONTROL_BOX.get());
            refused(helper, site.link(), "no_control_box");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void refusesWithoutAStopButtonAtEitherEnd(GameTestHelper helper) {
        withLift(helper, site -> {
            // Only BOTTOM_STOP is within 12 of BOTTOM; TOP_STOP at z 43 is 38 away and stays.
            removeWithinReach(helper, site.at(Site.BOTTOM), LiftRegistry.STOP_BUTTON.get());
            refused(helper, site.link(), "no_stop_button");

            // The bottom button is restored before the top one is removed, so the second refusal
            // can only come from the top end; the scan around TOP covers z 30 to 54 and does not
            // reach BOTTOM_STOP at z 5.
            helper.m_177245_(Site.BOTTOM_STOP, LiftRegistry.STOP_BUTTON.get());
            removeWithinReach(helper, site.at(Site.TOP), LiftRegistry.STOP_BUTTON.get());
            refused(helper, site.link(), "no_stop_button");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void refusesABlockedSpan(GameTestHelper helper) {
        withLift(helper, site -> {
            // A block of ground between the stations, in relative coordinates.
            var rock = new BlockPos(4, 4, 14);
            helper.m_177245_(rock, Blocks.f_50069_);

            var result = site.link();
            refused(helper, result, "blocked");
            // The rock itself is the reported position — so the refusal marks where to look.
            Object[] where = ((TranslatableContents) result.refusal().m_214077_()).m_237523_();
            BlockPos expected = site.at(rock);
            check(helper, where[0].equals(expected.m_123341_()) && where[1].equals(expected.m_123342_())
                && where[2].equals(expected.m_123343_()), "reported " + Arrays.toString(where));

            // Removing the rock and then building shows the refusal came from the rock alone; the
            // line built here is dismantled by withLift.
            helper.m_177245_(rock, Blocks.f_50016_);
            site.built(); // clear
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void linksADiagonalLine(GameTestHelper helper) {
        withLift(helper, site -> {
            // Two stations set in from opposite corners — the line runs as the crow flies.
            var bottom = new BlockPos(1, 2, 10);
            var top = new BlockPos(10, 2, 19);
            helper.m_177245_(bottom, LiftRegistry.STATION.get());
            helper.m_177245_(top, LiftRegistry.STATION.get());
            // One stop button in reach of both ends covers the line.
            helper.m_177245_(new BlockPos(5, 2, 22), LiftRegistry.STOP_BUTTON.get());
            var result = LiftLinking.link(helper.m_177100_(), site.builder(),
                List.of(site.at(bottom), site.at(top)));
            try {
                check(helper, result.line() != null, "refused " + result.refusal());
            } finally {
                // This line does not include the site's bottom station, so withLift's cleanup
                // would not find it; it is dismantled here.
                if (result.line() != null) {
                    LiftLinking.dismantle(helper.m_177100_(), result.line());
                }
            }
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void refusesAReusedStation(GameTestHelper helper) {
        withLift(helper, site -> {
            site.built();
            // The same three supports are linked a second time and must be refused as already
            // used.
            refused(helper, site.link(), "used");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void linkingToolBuildsALine(GameTestHelper helper) {
        withLift(helper, site -> {
            var builder = site.builder();
            var tool = new ItemStack(LiftRegistry.LINKING_TOOL.get());
            builder.m_21008_(InteractionHand.MAIN_HAND, tool);
            // The first pick starts the pending list with the bottom station.
            useOn(builder, site.at(Site.BOTTOM));
            builder.m_20260_(true);
            // A crouched use not aimed at a block must empty the pending list.
            tool.m_41682_(helper.m_177100_(), builder, InteractionHand.MAIN_HAND); // crouch-use
            check(helper, LinkingToolItem.pending(tool).isEmpty(), "crouch-use did not clear");
            builder.m_20260_(false);
            useOn(builder, site.at(Site.BOTTOM));
            useOn(builder, site.at(Site.TOWER));
            // A second pick of the same tower must be ignored, so pending holds two entries, not
            // three.
            useOn(builder, site.at(Site.TOWER)); // again, to confirm a second pick is ignored
            check(helper, LinkingToolItem.pending(tool).size() == 2,
                "pending " + LinkingToolItem.pending(tool));
            // Picking the top station with bottom and tower pending completes a line and empties
            // the tool.
            useOn(builder, site.at(Site.TOP));

            check(helper, site.lines().size() == 1, "no line");
            check(helper, LinkingToolItem.pending(tool).isEmpty(), "tool still full");

            // Crouch-use on a station takes the lift down again.
            builder.m_20260_(true);
            useOn(builder, site.at(Site.TOP));
            check(helper, site.lines().isEmpty(), "crouch-use on a station did not take the lift down");
        });
    }

    /**
     * A second tower position 5 blocks past TOWER on the same x, between TOWER and TOP. withLift
     * neither places nor clears it, so each test that builds one removes it before finishing.
     */
    private static final BlockPos SPARE = new BlockPos(5, 2, 28);

    /**
     * Height 6 matches the site's own tower.
     */
    private static void tower(GameTestHelper helper, BlockPos at) {
        helper.m_177245_(at, LiftRegistry.TOWER.get());
        ((TowerBlockEntity) helper.m_177347_(at)).setHeight(6);
    }

    /**
     * Searches every message the player has heard so far, so once a reason has been told it stays
     * true; that is why the "gone" check runs before the tower is broken.
     */
    private static boolean told(ServerPlayer player, String reason) {
        return TestPlayers.heard(player).stream().anyMatch(said ->
            said.m_214077_() instanceof TranslatableContents text
                && text.m_237508_().equals("message.sytalio.lift." + reason));
    }

    /**
     * The returned stack is the same object placed in the hand, so tests read the pending list
     * from it after each use.
     */
    private static ItemStack linkingTool(ServerPlayer player) {
        var tool = new ItemStack(LiftRegistry.LINKING_TOOL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, tool);
        return tool;
    }

    @GameTest(m_177046_ = "lift")
    public static void aReplacedTowerTakesTheBrokenOnesPlace(GameTestHelper helper) {
        withLift(helper, site -> {
            var builder = site.builder();
            var tool = linkingTool(builder);
            useOn(builder, site.at(Site.BOTTOM));
            useOn(builder, site.at(Site.TOWER));
            check(helper, !told(builder, "gone"), "nothing was broken yet");

            // The picked tower is replaced and the spare is picked; pending must become bottom
            // then spare, with the broken tower's entry gone, and the player told "gone".
            helper.m_177245_(Site.TOWER, Blocks.f_50016_);
            tower(helper, SPARE);
            useOn(builder, site.at(SPARE));

            check(helper, LinkingToolItem.pending(tool).equals(List.of(site.at(Site.BOTTOM), site.at(SPARE))),
                "pending " + LinkingToolItem.pending(tool));
            check(helper, told(builder, "gone"), "not told the tower had gone");

            useOn(builder, site.at(Site.TOP));
            check(helper, site.lines().size() == 1, "no line");
            helper.m_177245_(SPARE, Blocks.f_50016_); // the picked new tower must not linger
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void picksAfterABrokenTowerAreForgotten(GameTestHelper helper) {
        withLift(helper, site -> {
            var builder = site.builder();
            var tool = linkingTool(builder);
            tower(helper, SPARE);
            useOn(builder, site.at(Site.BOTTOM));
            useOn(builder, site.at(Site.TOWER));
            // Three picks are pending: bottom, tower and spare. Breaking the tower afterwards
            // leaves a gap in the middle of the list.
            useOn(builder, site.at(SPARE));
            helper.m_177245_(Site.TOWER, Blocks.f_50016_);

            // Picks past the broken tower drop out of the preview.
            check(helper, LinkingToolItem.standing(helper.m_177100_(), LinkingToolItem.pending(tool))
                    .equals(List.of(site.at(Site.BOTTOM))),
                "the preview would still reach past the gap");

            // Picking the spare again, although it already sits in pending past the gap, must give
            // bottom then spare, with no duplicate.
            useOn(builder, site.at(SPARE));
            check(helper, LinkingToolItem.pending(tool).equals(List.of(site.at(Site.BOTTOM), site.at(SPARE))),
                "pending " + LinkingToolItem.pending(tool));
            helper.m_177245_(SPARE, Blocks.f_50016_);
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void aBrokenBottomStationStartsTheLineAgain(GameTestHelper helper) {
        withLift(helper, site -> {
            var builder = site.builder();
            var tool = linkingTool(builder);
            useOn(builder, site.at(Site.BOTTOM));
            useOn(builder, site.at(Site.TOWER));
            // The first pick, the bottom station, is broken while the tower is still pending.
            helper.m_177245_(Site.BOTTOM, Blocks.f_50016_);

            // A pick with no standing station at the start clears everything and tells the player
            // to start at a station.
            useOn(builder, site.at(Site.TOWER));
            check(helper, LinkingToolItem.pending(tool).isEmpty(), "pending " + LinkingToolItem.pending(tool));
            check(helper, told(builder, "start_at_station"), "not told to start at a station");

            helper.m_177245_(Site.BOTTOM, LiftRegistry.STATION.get());
            // Putting the station back does not restore the old picks.
            check(helper, LinkingToolItem.pending(tool).isEmpty(), "old picks came back");
        });
    }

    /**
     * Builds a hit on the UP face at pos and uses the stack from the player's main-hand slot with
     * it, acting as one block use by that player; the tests put the linking tool in that hand
     * first.
     */
    private static void useOn(ServerPlayer player, BlockPos pos) {
        player.m_21205_().m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    @GameTest(m_177046_ = "lift")
    public static void onlyBuilderAndOperatorsBreakLiftParts(GameTestHelper helper) {
        withLift(helper, site -> {
            site.built();
            var stranger = TestPlayers.join(helper);
            // The operator joins with a random id and the extra argument 2.
            var operator = TestPlayers.join(helper, UUID.randomUUID(), 2);
            try {
                // Every lift part, one at a time.
                for (var part : List.of(Site.BOTTOM, Site.TOWER, Site.TOP, Site.BOX,
                                        Site.BOTTOM_STOP, Site.TOP_STOP)) {
                    // For each part, the stranger's break must be cancelled while the builder's
                    // and the operator's are not. breakCancelled never removes a block, so all
                    // three players can be tried on the same part in turn.
                    check(helper, breakCancelled(helper, stranger, site.at(part)),
                        "stranger broke " + part);
                    check(helper, !breakCancelled(helper, site.builder(), site.at(part)),
                        "builder kept from " + part);
                    check(helper, !breakCancelled(helper, operator, site.at(part)),
                        "operator kept from " + part);
                }
                // The floor is not part of the lift.
                check(helper, !breakCancelled(helper, stranger, site.at(new BlockPos(5, 1, 10))),
                    "floor protected");
            } finally {
                TestPlayers.leave(stranger);
                TestPlayers.leave(operator);
            }
        });
    }

    /**
     * Posts a BreakEvent for the block at pos on the Forge event bus; post returns true when a
     * listener cancelled it. No block is removed, so the check can be repeated.
     */
    private static boolean breakCancelled(GameTestHelper helper, ServerPlayer player, BlockPos pos) {
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(helper.m_177100_(), pos,
            helper.m_177100_().m_8055_(pos), player));
    }

    @GameTest(m_177046_ = "lift")
    public static void destroyingATowerDismantlesTheLine(GameTestHelper helper) {
        withLift(helper, site -> {
            site.built();
            // Verifying a sound line must leave it stored, which guards against verify removing
            // lines regardless of state.
            LiftManager.verify(helper.m_177100_());
            check(helper, site.lines().size() == 1, "a sound line was dismantled");

            // Take the tower out from under it.
            helper.m_177100_().m_46961_(site.at(Site.TOWER), false);
            // After the tower is destroyed through the level, verify must remove the line.
            LiftManager.verify(helper.m_177100_());
            check(helper, site.lines().isEmpty(), "line survived");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void savedLineLoadsTheSame(GameTestHelper helper) {
        withLift(helper, site -> {
            var line = site.built();
            // Every state field is set away from its new-line value, so a field that is not saved
            // would load back as its default and fail the comparison.
            line.on = true;
            line.stopped = true;
            line.powered = false;
            line.setting = LiftSpeed.FAST;
            line.clock = new LiftClock(12.5, 0.2);
            line.crew().put(new UUID(1L, 2L), "friend");

            // The whole LiftData is written to a new tag and read by LiftData.load, and the line
            // is found again by its id.
            var saved = LiftData.of(helper.m_177100_()).m_7176_(new CompoundTag());
            var copy = LiftData.load(saved).lines().get(line.id());
            check(helper, copy != null, "missing");
            check(helper, copy.supports().equals(line.supports())
                && copy.heights().equals(line.heights())
                && copy.carrier() == line.carrier()
                && copy.builder().equals(line.builder())
                && copy.crew().equals(line.crew()), "layout or people changed");
            check(helper, copy.on && copy.stopped && !copy.powered
                && copy.setting == LiftSpeed.FAST && copy.clock.equals(line.clock),
                "state changed");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void towerHeightCanBeChangedOnlyWhereItFits(GameTestHelper helper) {
        withLift(helper, site -> {
            // The beam sits above the tower's z of 23, one block off its x, at y 8, which is
            // station level 2 plus the tower's height of 6.
            var beam = new BlockPos(4, 8, 23);
            helper.m_177245_(beam, Blocks.f_50069_);
            var line = site.built();
            var tower = (TowerBlockEntity) helper.m_177347_(Site.TOWER);

            // With the beam in place, the builder's use must leave both the tower's height and the
            // line's entry for support 1, the tower, at 6.
            useTower(helper, site.builder());
            check(helper, tower.height() == 6 && line.heights().get(1) == 6,
                "raised into the beam");

            helper.m_177245_(beam, Blocks.f_50016_);
            var stranger = TestPlayers.join(helper);
            try {
                // With the beam gone, a stranger's use must still change nothing.
                useTower(helper, stranger);
                check(helper, tower.height() == 6, "stranger raised it");
            } finally {
                TestPlayers.leave(stranger);
            }

            // The builder's use raises the tower to 7, and the line's height list must follow; a
            // crouched use then lowers it back to 6.
            useTower(helper, site.builder());
            check(helper, tower.height() == 7 && line.heights().get(1) == 7, "not raised");

            site.builder().m_20260_(true);
            useTower(helper, site.builder());
            check(helper, tower.height() == 6, "not lowered");
        });
    }

    private static void useTower(GameTestHelper helper, ServerPlayer player) {
        // The hit needs the absolute position, while reading the block state takes the relative
        // one.
        BlockPos pos = helper.m_177449_(Site.TOWER);
        helper.m_177232_(Site.TOWER).m_60664_(helper.m_177100_(), player,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    private static void run(GameTestHelper helper, LiftLine line, int ticks) {
        // Calls tickLine directly for the given count instead of waiting for server ticks, so each
        // result depends only on the number of ticks.
        for (int tick = 0; tick < ticks; tick++) LiftManager.tickLine(helper.m_177100_(), line);
    }

    @GameTest(m_177046_ = "lift")
    public static void switchedOnLiftMoves(GameTestHelper helper) {
        withLift(helper, site -> {
            var line = site.built();
            line.on = true;
            // After 100 ticks the speed must be exactly 0.2 and travel past 15; at 0.2 from the
            // first tick travel would reach 20, so the check leaves room for speeding up.
            run(helper, line, 100);
            check(helper, line.clock.speed() == 0.2, "speed " + line.clock.speed());
            check(helper, line.clock.travel() > 15, "travel " + line.clock.travel());
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void switchedOffLiftStays(GameTestHelper helper) {
        withLift(helper, site -> {
            var line = site.built();
            // A line that was never switched on must not move at all in 50 ticks.
            run(helper, line, 50);
            check(helper, line.clock.travel() == 0, "travel " + line.clock.travel());
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void stoppedLiftComesToRest(GameTestHelper helper) {
        withLift(helper, site -> {
            var line = site.built();
            line.on = true;
            run(helper, line, 60);
            // After 60 running ticks the stop is set, and the speed must be exactly 0 within 14
            // further ticks.
            line.stopped = true;
            run(helper, line, 14);
            check(helper, line.clock.speed() == 0, "speed " + line.clock.speed());
        });
    }

    /**
     * Posts an EntityPlaceEvent for the block already at pos, with the state at the position below
     * as the one placed against. Nothing is placed; listeners only learn that player placed it,
     * which records the claim without changing blocks.
     */
    private static void placedBy(GameTestHelper helper, ServerPlayer player, BlockPos pos) {
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
            BlockSnapshot.create(helper.m_177100_().m_46472_(), helper.m_177100_(), pos),
            helper.m_177100_().m_8055_(pos.m_7495_()), player));
    }

    @GameTest(m_177046_ = "lift")
    public static void onlyThePlacerOrAnOperatorLinksAPart(GameTestHelper helper) {
        withLift(helper, site -> {
            var other = TestPlayers.join(helper);
            var operator = TestPlayers.join(helper, UUID.randomUUID(), 2);
            try {
                // The site is placed by its builder, as in-game.
                site.supports().forEach(pos -> placedBy(helper, site.builder(), pos));

                refused(helper, LiftLinking.link(helper.m_177100_(), other, site.supports()),
                    "not_placed");

                // A stranger cannot raise the unlinked tower; an operator can still link.
                var tower = (TowerBlockEntity) helper.m_177347_(Site.TOWER);
                // The tower is not yet part of a line, and the stranger still must not change its
                // height.
                useTower(helper, other);
                check(helper, tower.height() == 6, "a stranger raised an unlinked tower");
                var result = LiftLinking.link(helper.m_177100_(), operator, site.supports());
                check(helper, result.line() != null, "operator refused " + result.refusal());
                // The operator's line is dismantled before the builder links, so the builder's
                // link is not refused as using stations already in a line.
                LiftLinking.dismantle(helper.m_177100_(), result.line());
                site.built(); // and the builder still can
            } finally {
                TestPlayers.leave(other);
                TestPlayers.leave(operator);
            }
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void removingAPartForgetsWhoPlacedIt(GameTestHelper helper) {
        withLift(helper, site -> {
            var other = TestPlayers.join(helper);
            try {
                placedBy(helper, other, site.at(Site.TOWER));
                // Taken down and put up again, the other player's claim has gone with it.
                helper.m_177245_(Site.TOWER, Blocks.f_50016_);
                helper.m_177245_(Site.TOWER, LiftRegistry.TOWER.get());
                ((TowerBlockEntity) helper.m_177347_(Site.TOWER)).setHeight(6);

                site.built(); // the builder's lift links
            } finally {
                TestPlayers.leave(other);
            }
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void aNeighbouringLiftCannotBreakAnothersButton(GameTestHelper helper) {
        withLift(helper, site -> {
            // Buttons under the emergency-stop rule, placed by the base lift's builder.
            placedBy(helper, site.builder(), site.at(Site.TOP_STOP));
            placedBy(helper, site.builder(), site.at(Site.BOTTOM_STOP));
            site.built();

            // A neighbour's own lift, with a station near the base lift's top button.
            var neighbour = TestPlayers.join(helper);
            // The neighbour's station is 2 blocks from TOP_STOP at (1, 2, 43), so that button lies
            // within reach of both lifts.
            var theirs = new BlockPos(3, 2, 43);
            helper.m_177245_(theirs, LiftRegistry.STATION.get());
            // The line is built directly and put into LiftData without LiftLinking, with supports
            // at two positions, heights 4 and 4, and the neighbour as its builder.
            var second = new LiftLine(UUID.randomUUID(),
                List.of(site.at(theirs), site.at(new BlockPos(3, 2, 20))),
                List.of(4, 4), Carrier.CHAIR_2, neighbour.m_20148_());
            LiftData.of(helper.m_177100_()).lines().put(second.id(), second);
            try {
                check(helper, breakCancelled(helper, neighbour, site.at(Site.TOP_STOP)),
                    "neighbour broke the button");
                check(helper, !breakCancelled(helper, site.builder(), site.at(Site.TOP_STOP)),
                    "placer kept from their own button");

                // A button the neighbour placed is theirs to break.
                helper.m_177245_(new BlockPos(2, 2, 40), LiftRegistry.STOP_BUTTON.get());
                placedBy(helper, neighbour, site.at(new BlockPos(2, 2, 40)));
                check(helper, !breakCancelled(helper, neighbour, site.at(new BlockPos(2, 2, 40))),
                    "neighbour kept from their own button");
            } finally {
                // The neighbour's line lacks the site's bottom station, so it must be dismantled
                // here; withLift's cleanup would miss it.
                LiftLinking.dismantle(helper.m_177100_(), second);
                TestPlayers.leave(neighbour);
            }
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void aLiftCountsOnlyTheBuildersOwnBoxAndButtons(GameTestHelper helper) {
        withLift(helper, site -> {
            var other = TestPlayers.join(helper);
            try {
                // A box claimed by another player must not count for the builder's lift, so the
                // link is refused until the builder claims it back.
                placedBy(helper, other, site.at(Site.BOX));
                refused(helper, site.link(), "no_control_box");
                placedBy(helper, site.builder(), site.at(Site.BOX));

                // Same rule for the top button; the box claim was already restored, so only the
                // button can cause this refusal.
                placedBy(helper, other, site.at(Site.TOP_STOP));
                refused(helper, site.link(), "no_stop_button");
                placedBy(helper, site.builder(), site.at(Site.TOP_STOP));

                site.built();
            } finally {
                TestPlayers.leave(other);
            }
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void whoPlacedWhatIsSaved(GameTestHelper helper) {
        withLift(helper, site -> {
            placedBy(helper, site.builder(), site.at(Site.TOWER));
            var data = LiftData.of(helper.m_177100_());
            // Owners are written with the lines and must come back from a fresh LiftData.load.
            var copy = LiftData.load(data.m_7176_(new CompoundTag()));
            check(helper, copy.owner(site.at(Site.TOWER)).equals(Optional.of(site.builder().m_20148_())),
                "owner " + copy.owner(site.at(Site.TOWER)));
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void oneUnreadableSavedEntryDoesNotLoseTheRest(GameTestHelper helper) {
        withLift(helper, site -> {
            placedBy(helper, site.builder(), site.at(Site.TOWER));
            var data = LiftData.of(helper.m_177100_());
            CompoundTag saved = data.m_7176_(new CompoundTag());
            // The count is read before the bad entries are added; list type 10 is the NBT compound
            // type.
            int lines = saved.m_128437_("Lines", 10).size();

            // A bad compound entry at the head of each list.
            for (String list : new String[]{"Lines", "Owners", "Riders"}) {
                ListTag entries = saved.m_128437_(list, 10);
                entries.add(0, new CompoundTag());
                saved.m_128365_(list, entries);
            }

            var copy = LiftData.load(saved);
            check(helper, copy.lines().size() == lines,
                "lines " + copy.lines().size() + " of " + lines);
            check(helper, copy.owner(site.at(Site.TOWER)).equals(Optional.of(site.builder().m_20148_())),
                "the owner was lost with a bad entry");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void aLiftsNameSurvivesSavingAndAnOldSaveHasNone(GameTestHelper helper) {
        withLift(helper, site -> {
            var line = site.built();
            check(helper, line.name.isEmpty(), "a new lift is named " + line.name);

            line.name = "Summit Chair";
            // A name is written by save and read back by LiftLine.load.
            check(helper, LiftLine.load(line.save()).name.equals("Summit Chair"),
                "the name was lost");

            // An empty name is not written, so an old save simply has none.
            line.name = "";
            CompoundTag saved = line.save();
            // The "Name" key must be absent for an empty name, and loading a tag without it must
            // give an empty name, which is how an older save loads.
            check(helper, !saved.m_128441_("Name"), "an empty name was written");
            check(helper, LiftLine.load(saved).name.isEmpty(), "an old save gained a name");
        });
    }

    /**
     * The four placeable lift blocks; the linking tool is an item and is covered only by the
     * recipe test.
     */
    private static List<RegistryObject<Block>> liftBlocks() {
        return List.of(LiftRegistry.STATION, LiftRegistry.TOWER,
            LiftRegistry.CONTROL_BOX, LiftRegistry.STOP_BUTTON);
    }

    @GameTest(m_177046_ = "lift")
    public static void towerRemembersItsHeight(GameTestHelper helper) {
        var pos = new BlockPos(5, 2, 5);
        helper.m_177245_(pos, LiftRegistry.TOWER.get());
        var tower = (TowerBlockEntity) helper.m_177347_(pos);

        // This test places its own tower without withLift: it starts at 8, 40 is capped to 24, and
        // 2 is raised to 4.
        check(helper, tower.height() == 8, "starts at " + tower.height());
        tower.setHeight(40);
        check(helper, tower.height() == 24, "capped at " + tower.height());
        tower.setHeight(2);
        check(helper, tower.height() == 4, "raised to " + tower.height());

        // And survives leaving the block.
        tower.setHeight(11);
        // A new block entity at the same position and state loads the tag written from the old one
        // and must report the same height.
        var copy = new TowerBlockEntity(tower.m_58899_(), tower.m_58900_());
        copy.m_142466_(tower.m_187482_());
        check(helper, copy.height() == 11, "reloaded as " + copy.height());
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty")
    public static void liftPartsCraftFromVanillaMaterials(GameTestHelper helper) {
        // The five recipes are looked up by id in the "sytalio" namespace; every item any
        // ingredient can match must be in the "minecraft" namespace.
        for (String name : List.of("lift_station", "lift_tower", "lift_control_box",
                                   "lift_stop_button", "linking_tool")) {
            var recipe = helper.m_177100_().m_7465_()
                .m_44043_(new ResourceLocation("sytalio", name));
            check(helper, recipe.isPresent(), "no recipe for " + name);
            for (var ingredient : recipe.get().m_7527_()) {
                for (ItemStack stack : ingredient.m_43908_()) {
                    var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    check(helper, id.m_135827_().equals("minecraft"),
                        name + " needs " + id);
                }
            }
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty")
    public static void liftBlocksResistPistonsAndBlasts(GameTestHelper helper) {
        for (var block : liftBlocks()) {
            var state = block.get().m_49966_();
            // Each block's default state must refuse to be pushed and its resistance must be at
            // least 1200.
            check(helper, state.m_60811_() == PushReaction.BLOCK,
                block.getId() + " can be pushed");
            check(helper, block.get().m_7325_() >= 1200.0F,
                block.getId() + " can be blown up");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift")
    public static void liftBlocksDropThemselves(GameTestHelper helper) {
        int x = 1;
        for (var block : liftBlocks()) {
            // Blocks go at x 1, 3, 5 and 7 on z 5, two apart so that no block is placed beside
            // another.
            var pos = new BlockPos(x, 2, 5);
            x += 2;
            helper.m_177245_(pos, block.get());
            BlockPos at = helper.m_177449_(pos);
            // Gather by the loot table, the way a broken block does.
            List<ItemStack> drops = Block.m_49869_(helper.m_177232_(pos), helper.m_177100_(),
                at, helper.m_177100_().m_7702_(at));
            Item item = block.get().m_5456_();
            check(helper, drops.size() == 1 && drops.get(0).m_150930_(item),
                block.getId() + " drops " + drops);
        }
        helper.m_177412_();
    }
}
