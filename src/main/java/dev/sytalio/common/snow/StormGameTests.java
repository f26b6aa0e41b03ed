/*
 * Game tests for storm snow that each build an 11 by 11 stone floor far above the test structure,
 * drive one column at a time through Storms.fall, Storms.settle or the block's random tick, and
 * then check the exact snow state left behind. Every position goes through sky, which lifts test
 * coordinates by SKY, and abs, which turns them into world coordinates for the calls that take
 * absolute x and z. Each lift test must call floor first and end with done, which clears the area
 * down to the floor and reports success. Checks that need the world to update first are deferred
 * with the helper's tick delay.
 */
package dev.sytalio.common.snow;

import dev.sytalio.common.TestPlayers;
import dev.sytalio.common.cat.CatRegistry;
import dev.sytalio.common.cat.SnowcatEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests what storms do: where snow could lie, how fast it builds and settles,
 * and how deep a column gets.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class StormGameTests {
    /** The floor sits 300 blocks up. */
    private static final int SKY = 300;
    /**
     * Side of the square test area; the clearing loops cover x and z from 0 to 10, and the entity
     * box reaches out to WIDE so the last column is included.
     */
    private static final int WIDE = 11;
    /** The first layer above the floor. */
    private static final int GROUND = 2;
    /** The top layer the tests clear. */
    private static final int HIGHEST = 10;
    /** How deep the tests allow ordinary powder to build. */
    private static final int DEEPEST = 24;

    /**
     * Settings used by most falls: sloping of ordinary snow on, and DEEPEST as the powder cap,
     * which the depth test shows as exactly three full blocks, since 24 eighths is 3 times 8.
     */
    private static final SnowSettings.Values USUAL = new SnowSettings.Values(true, 4500, DEEPEST, 4000);
    /**
     * Same as USUAL but with a powder cap of 0, so a fall is refused even on a bare floor or bare
     * leaves.
     */
    private static final SnowSettings.Values NONE = new SnowSettings.Values(true, 4500, 0, 4000);

    /**
     * Reports a test failure with the message when the condition is false; it is the only
     * assertion the tests use.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.m_177284_(message);
    }

    /** A position in test coordinates, up in the clouds. */
    private static BlockPos sky(int x, int y, int z) {
        // Only y is lifted, so y 0 and 1 are the two floor layers and GROUND is the first open
        // layer above them.
        return new BlockPos(x, SKY + y, z);
    }

    /**
     * Converts test coordinates to world coordinates; callers take just x and z from it, because
     * Storms finds the height itself.
     */
    private static BlockPos abs(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177449_(sky(x, y, z));
    }

    /** Clears every block from {@code lowest} up, and every entity but players. */
    private static void empty(GameTestHelper helper, int lowest) {
        // Works from the top down to lowest inclusive; floor passes GROUND to keep the floor,
        // while done passes 0 to take the floor too.
        for (int y = HIGHEST; y >= lowest; y--) {
            for (int x = 0; x < WIDE; x++) {
                for (int z = 0; z < WIDE; z++) {
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
                }
            }
        }
        // The box runs from the corner of column 0 to the corner at WIDE, so entities anywhere
        // over the 11 columns are caught.
        AABB area = new AABB(abs(helper, 0, lowest, 0), abs(helper, WIDE, HIGHEST, WIDE));
        // Players are left alone so that tests which add one can remove it themselves with
        // TestPlayers.leave.
        helper.m_177100_().m_6443_(Entity.class, area, entity -> !(entity instanceof Player))
                .forEach(Entity::m_146870_);
    }

    /** An empty test area on a stone floor, ready to make storms over. */
    private static void floor(GameTestHelper helper) {
        // Anything left from an earlier test above the floor is cleared first, so each column
        // starts as bare stone with air above.
        empty(helper, GROUND);
        for (int x = 0; x < WIDE; x++) {
            for (int z = 0; z < WIDE; z++) {
                // Two stone layers, at sky heights 0 and 1; snow that falls on bare floor
                // therefore lands at GROUND.
                helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(sky(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    /**
     * Must be the last step of every lift test, since it both removes everything built, floor
     * included, and reports success.
     */
    private static void done(GameTestHelper helper) {
        empty(helper, 0);
        helper.m_177412_();
    }

    /**
     * Only the column matters: the y given to abs is thrown away and Storms.fall picks the height.
     * Uses the USUAL settings and returns whether any snow was added.
     */
    private static boolean fall(GameTestHelper helper, int x, int z) {
        BlockPos at = abs(helper, x, 0, z);
        return Storms.fall(helper.m_177100_(), at.m_123341_(), at.m_123343_(), USUAL);
    }

    /**
     * Same column lookup as fall; returns whether any powder was taken away.
     */
    private static boolean settle(GameTestHelper helper, int x, int z) {
        BlockPos at = abs(helper, x, 0, z);
        return Storms.settle(helper.m_177100_(), at.m_123341_(), at.m_123343_());
    }

    private static BlockState block(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177232_(sky(x, y, z));
    }

    /**
     * Sets a sloped snow state built from the layer count, the powder count and the packed flag.
     */
    private static void put(GameTestHelper helper, int x, int y, int z, int layers, int powder, boolean packed) {
        helper.m_177252_(sky(x, y, z), SlopeSnowBlock.of(layers, powder, packed));
    }

    /**
     * Passes only for a block SnowWorld.isSnow accepts whose layers, powder and packed values all
     * match exactly; the message shows the state actually found.
     */
    private static void holds(GameTestHelper helper, int x, int y, int z, int layers, int powder, boolean packed) {
        BlockState state = block(helper, x, y, z);
        check(helper, SnowWorld.isSnow(state)
                        && state.m_61143_(SlopeSnowBlock.LAYERS) == layers
                        && state.m_61143_(SlopeSnowBlock.POWDER) == powder
                        && state.m_61143_(SlopeSnowBlock.PACKED) == packed,
                "expected (" + layers + "," + powder + "," + packed + ") at " + x + " " + y + " " + z
                        + ", found " + state);
    }

    /**
     * Fails with the state actually found when the block is not air.
     */
    private static void air(GameTestHelper helper, int x, int y, int z) {
        check(helper, block(helper, x, y, z).m_60795_(),
                "not air at " + x + " " + y + " " + z + ": " + block(helper, x, y, z));
    }

    /**
     * A fresh column gets one eighth of pure powder per fall; eight falls fill the block (8
     * layers, 8 powder) and the ninth starts a new block above it with (1,1).
     */
    @GameTest(m_177046_ = "lift")
    public static void stormSnowBuildsAnEighthAtATime(GameTestHelper helper) {
        floor(helper);
        check(helper, fall(helper, 3, 3), "nothing fell");
        holds(helper, 3, GROUND, 3, 1, 1, false);

        for (int i = 1; i < 8; i++) fall(helper, 3, 3);
        holds(helper, 3, GROUND, 3, 8, 8, false);

        fall(helper, 3, 3);
        holds(helper, 3, GROUND + 1, 3, 1, 1, false);
        done(helper);
    }

    /**
     * The cap counts eighths: 24 falls fill GROUND to GROUND+2 completely, the 25th is refused and
     * the block above stays air.
     */
    @GameTest(m_177046_ = "lift")
    public static void powderStopsAtTheDeepestAllowed(GameTestHelper helper) {
        floor(helper);
        for (int i = 0; i < DEEPEST; i++) check(helper, fall(helper, 3, 3), "stopped after " + i);
        check(helper, !fall(helper, 3, 3), "went past the limit");

        for (int y = GROUND; y <= GROUND + 2; y++) holds(helper, 3, y, 3, 8, 8, false);
        air(helper, 3, GROUND + 3, 3);

        // A second, untouched column with the NONE settings shows that a cap of 0 refuses even the
        // first eighth.
        BlockPos other = abs(helper, 6, 0, 6);
        check(helper, !Storms.fall(helper.m_177100_(), other.m_123341_(), other.m_123343_(), NONE),
                "fell with none allowed");
        air(helper, 6, GROUND, 6);
        done(helper);
    }

    /**
     * On a full packed block the new eighth goes into a new block above, which also comes out
     * packed.
     */
    @GameTest(m_177046_ = "lift")
    public static void powderOnPackedSnowStaysPacked(GameTestHelper helper) {
        floor(helper);
        put(helper, 1, GROUND, 1, 8, 0, true);
        check(helper, fall(helper, 1, 1), "nothing fell on packed snow");
        holds(helper, 1, GROUND + 1, 1, 1, 1, true);

        // On a partly filled packed block groomed to 2, the eighth is added in place: 3 layers
        // become 4, with 1 powder; the block stays packed and keeps its groom value.
        helper.m_177252_(sky(3, GROUND, 3), SlopeSnowBlock.of(3, 0, true).m_61124_(SlopeSnowBlock.GROOMED, 2));
        check(helper, fall(helper, 3, 3), "nothing fell on groomed snow");
        holds(helper, 3, GROUND, 3, 4, 1, true);
        check(helper, block(helper, 3, GROUND, 3).m_61143_(SlopeSnowBlock.GROOMED) == 2, "stripes lost");
        done(helper);
    }

    /**
     * Leaves take at most two eighths of powder, a quarter block. The snowy leaves start with one
     * layer of non-powder snow and still take two falls, ending at 3 layers with 2 powder, so the
     * cap counts powder and not layers.
     */
    @GameTest(m_177046_ = "lift")
    public static void treetopsTakeOnlyALittlePowder(GameTestHelper helper) {
        floor(helper);
        BlockState leaves = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        helper.m_177252_(sky(3, GROUND, 3), leaves);
        helper.m_177252_(sky(6, GROUND, 6), leaves);
        put(helper, 6, GROUND + 1, 6, 1, 0, false);

        for (int i = 0; i < 2; i++) {
            check(helper, fall(helper, 3, 3), "bare leaves stopped after " + i);
            check(helper, fall(helper, 6, 6), "snowy leaves stopped after " + i);
        }
        check(helper, !fall(helper, 3, 3), "more than a quarter block on leaves");
        check(helper, !fall(helper, 6, 6), "more than a quarter block of powder on snowy leaves");
        holds(helper, 3, GROUND + 1, 3, 2, 2, false);
        holds(helper, 6, GROUND + 1, 6, 3, 2, false);

        // Leaves with the NONE settings refuse the first eighth as well.
        BlockPos none = abs(helper, 8, 0, 3);
        helper.m_177252_(sky(8, GROUND, 3), leaves);
        check(helper, !Storms.fall(helper.m_177100_(), none.m_123341_(), none.m_123343_(), NONE),
                "fell with none allowed");

        // The block the message calls a log takes three falls, more than the two that leaves
        // allow.
        helper.m_177245_(sky(2, GROUND, 8), Blocks.f_49999_);
        for (int i = 0; i < 3; i++) check(helper, fall(helper, 2, 8), "a log stopped after " + i);
        done(helper);
    }

    /**
     * A player on a spot where half a block of snow appears is raised by SnowEdit.lift, and the
     * move is sent to the client as a relative shift so their motion is unchanged.
     */
    @GameTest(m_177046_ = "lift")
    public static void whoeverNewSnowStandsUpKeepsTheirSpeed(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = TestPlayers.join(helper);
        try {
            player.m_143403_(GameType.SURVIVAL);
            Vec3 at = helper.m_177227_(new Vec3(5.5, SKY + GROUND, 5.5));
            player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            // Four layers make half a block under the player's feet, which is where the expected
            // rise of 0.5 comes from.
            helper.m_177100_().m_7731_(abs(helper, 5, GROUND, 5), SlopeSnowBlock.of(4, 0, false), 18);

            TestPlayers.forget(player);
            SnowEdit.lift(helper.m_177100_(), player);

            // The player now stands on the new snow, half a block higher.
            check(helper, Math.abs(player.m_20186_() - at.f_82480_ - 0.5) < 1.0e-6,
                    "stood at " + (player.m_20186_() - at.f_82480_));

            // The move is sent as relative to where they already are.
            ClientboundPlayerPositionPacket moved = TestPlayers.sent(player).stream()
                    .filter(ClientboundPlayerPositionPacket.class::isInstance)
                    .map(ClientboundPlayerPositionPacket.class::cast)
                    .reduce((first, second) -> second).orElse(null);
            // The last position packet sent must mark every axis as relative and move by 0 in x
            // and z and by 0.5 in y.
            check(helper, moved != null, "the player was not told");
            check(helper, moved.m_132826_().containsAll(EnumSet.allOf(RelativeMovement.class)),
                    "told " + moved.m_132826_());
            check(helper, moved.m_132818_() == 0 && moved.m_132822_() == 0
                            && Math.abs(moved.m_132821_() - 0.5) < 1.0e-6,
                    "moved by " + moved.m_132818_() + " " + moved.m_132821_() + " " + moved.m_132822_());
        } finally {
            // In finally, so that the test player is removed even when a check above fails.
            TestPlayers.leave(player);
        }
        done(helper);
    }

    /**
     * A vanilla snow layer of 3 is turned into sloped snow by the fall: its 3 layers count as
     * non-powder, so one fall gives 4 layers with 1 powder.
     */
    @GameTest(m_177046_ = "lift")
    public static void ordinaryLayersTakeTheStormAsSlopedSnow(GameTestHelper helper) {
        floor(helper);
        helper.m_177100_().m_7731_(abs(helper, 3, GROUND, 3),
                Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 3), 18);

        check(helper, fall(helper, 3, 3), "nothing fell on ordinary snow");
        holds(helper, 3, GROUND, 3, 4, 1, false);
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void snowLiesOnlyWhereItCould(GameTestHelper helper) {
        floor(helper);

        // Spots where no snow may fall.
        int[][] no = {{5, 1}, {7, 1}, {9, 1}, {3, 4}, {5, 4}, {7, 4}, {9, 4}, {1, 7}};
        // Each refused spot gets its own block at GROUND; the spot at 7,1 is walled in with stone
        // on all four sides first, and 9,4 has a second block set on top.
        helper.m_177245_(sky(1, GROUND, 1), Blocks.f_50126_);
        helper.m_177245_(sky(3, GROUND, 1), Blocks.f_50354_);
        helper.m_177245_(sky(5, GROUND, 1), Blocks.f_50093_);
        for (int[] wall : new int[][] {{6, 1}, {8, 1}, {7, 0}, {7, 2}}) {
            helper.m_177245_(sky(wall[0], GROUND, wall[1]), Blocks.f_50069_);
        }
        helper.m_177245_(sky(7, GROUND, 1), Blocks.f_49990_);
        helper.m_177245_(sky(9, GROUND, 1), Blocks.f_50081_);
        helper.m_177245_(sky(3, GROUND, 4), Blocks.f_50156_);
        helper.m_177245_(sky(5, GROUND, 4), Blocks.f_50336_);
        helper.m_177245_(sky(7, GROUND, 4), Blocks.f_50165_);
        helper.m_177245_(sky(9, GROUND, 4), Blocks.f_50093_);
        helper.m_177245_(sky(9, GROUND + 1, 4), Blocks.f_50092_);
        // A bottom slab is among the refused spots, while a top slab further down takes snow.
        helper.m_177252_(sky(1, GROUND, 7), Blocks.f_50404_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));

        for (int[] spot : no) {
            BlockState low = block(helper, spot[0], GROUND, spot[1]);
            BlockState high = block(helper, spot[0], GROUND + 1, spot[1]);
            BlockState higher = block(helper, spot[0], GROUND + 2, spot[1]);
            check(helper, !fall(helper, spot[0], spot[1]), "snow fell on " + low);
            // A refused fall changes nothing at all.
            check(helper, block(helper, spot[0], GROUND, spot[1]) == low
                    && block(helper, spot[0], GROUND + 1, spot[1]) == high
                    && block(helper, spot[0], GROUND + 2, spot[1]) == higher,
                    "changed at " + low);
        }

        // Spots where snow does fall.
        int[][] yes = {{3, 7}, {5, 7}, {7, 7}, {9, 7}, {3, 9}, {1, 1}, {3, 1}};
        // Blocks that do take snow: on each of these spots the first fall leaves (1,1) in the
        // block directly above.
        helper.m_177245_(sky(3, GROUND, 7), Blocks.f_50127_);
        helper.m_177252_(sky(5, GROUND, 7), Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
        helper.m_177252_(sky(7, GROUND, 7), Blocks.f_50404_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP));
        helper.m_177252_(sky(9, GROUND, 7), Blocks.f_50086_.m_49966_().m_61124_(StairBlock.f_56842_, Half.TOP));
        helper.m_177245_(sky(3, GROUND, 9), Blocks.f_152481_);

        for (int[] spot : yes) {
            BlockState low = block(helper, spot[0], GROUND, spot[1]);
            check(helper, fall(helper, spot[0], spot[1]), "no snow on " + low);
            holds(helper, spot[0], GROUND + 1, spot[1], 1, 1, false);
        }
        done(helper);
    }

    /**
     * Snow resting on a path block, which replaces the top floor layer here, must survive a
     * neighbouring block change.
     */
    @GameTest(m_177046_ = "lift")
    public static void snowOnAPathStays(GameTestHelper helper) {
        floor(helper);
        helper.m_177245_(sky(5, GROUND - 1, 5), Blocks.f_152481_);
        check(helper, fall(helper, 5, 5), "no snow on the path");

        // A neighbour changing must leave both the snow and the path under it alone.
        helper.m_177245_(sky(6, GROUND, 5), Blocks.f_50069_);
        // The checks wait 40 ticks so any update from the new neighbour has run before the snow
        // and the path are inspected.
        helper.m_177306_(40, () -> {
            holds(helper, 5, GROUND, 5, 1, 1, false);
            check(helper, block(helper, 5, GROUND - 1, 5).m_60713_(Blocks.f_152481_),
                    "path became " + block(helper, 5, GROUND - 1, 5));
            // SnowStacks.supported must also accept a one-block stack on the path.
            check(helper, SnowStacks.supported(helper.m_177100_(), new SnowStacks.Stack(abs(helper, 5, GROUND, 5), 1)),
                    "tools would not touch snow on a path");
            done(helper);
        });
    }

    /**
     * Snow near a torch: bare floor and natural snow refuse, packed snow takes the eighth anyway.
     */
    @GameTest(m_177046_ = "lift")
    public static void litSpotsGetNoSnowUnlessPacked(GameTestHelper helper) {
        floor(helper);
        // A torch lights the spots around it: bare floor and natural snow there
        // take nothing, packed snow still does.
        helper.m_177245_(sky(2, GROUND, 2), Blocks.f_50081_);
        put(helper, 1, GROUND, 2, 1, 0, true);
        put(helper, 2, GROUND, 3, 1, 0, false);

        // The falls are made only after 10 ticks have passed.
        helper.m_177306_(10, () -> {
            check(helper, !fall(helper, 3, 2), "snow fell on a lit floor");
            air(helper, 3, GROUND, 2);
            check(helper, !fall(helper, 2, 3), "snow fell on lit natural snow");
            check(helper, fall(helper, 1, 2), "no snow on lit packed snow");
            // The packed single layer becomes 2 layers with 1 powder.
            holds(helper, 1, GROUND, 2, 2, 1, true);
            done(helper);
        });
    }

    /**
     * A fall is refused where it would raise snow into an entity, whether it stands on bare floor,
     * across two columns or on snow.
     */
    @GameTest(m_177046_ = "lift")
    public static void aStormNeverRaisesSnowIntoAnyone(GameTestHelper helper) {
        floor(helper);
        put(helper, 2, GROUND, 8, 4, 0, false);

        // Pigs on the floor, across a block edge and on the snow, and a stand.
        Mob alone = helper.m_177173_(EntityType.f_20510_, new Vec3(2.5, SKY + GROUND, 2.5));
        // At x 8.0 the pig stands on the edge between columns 7 and 8, so both of those columns
        // must refuse.
        Mob across = helper.m_177173_(EntityType.f_20510_, new Vec3(8.0, SKY + GROUND, 8.5));
        Mob onSnow = helper.m_177173_(EntityType.f_20510_, new Vec3(2.5, SKY + GROUND + 0.5, 8.5));
        Entity stand = helper.m_177173_(EntityType.f_20529_, new Vec3(5.5, SKY + GROUND, 5.5));
        // Keep the pigs from wandering off.
        for (Mob pig : new Mob[] {alone, across, onSnow}) pig.m_21557_(true);

        int[][] taken = {{2, 2}, {7, 8}, {8, 8}, {2, 8}, {5, 5}};
        for (int[] spot : taken) {
            check(helper, !fall(helper, spot[0], spot[1]),
                    "snow rose into someone at " + spot[0] + " " + spot[1]);
        }
        // Refused falls must leave the bare spot empty and the snow under the pig at 4 layers with
        // no powder.
        air(helper, 2, GROUND, 2);
        holds(helper, 2, GROUND, 8, 4, 0, false);

        // Once all entities are removed, every one of the five spots accepts a fall again.
        for (Entity entity : new Entity[] {alone, across, onSnow, stand}) entity.m_146870_();
        for (int[] spot : taken) {
            check(helper, fall(helper, spot[0], spot[1]), "still blocked at " + spot[0] + " " + spot[1]);
        }
        done(helper);
    }

    /**
     * A cat placed at z 6.0 sits on a block edge; every column from x 4 to 6 and z 4 to 7 under it
     * refuses snow, while columns just outside still take it.
     */
    @GameTest(m_177046_ = "lift")
    public static void noSnowGathersUnderAParkedCat(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        SnowcatEntity cat = new SnowcatEntity(CatRegistry.COMPACT.get(), level);
        Vec3 at = helper.m_177227_(new Vec3(5.5, SKY + GROUND, 6.0));
        cat.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        level.m_7967_(cat);

        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 7; z++) {
                check(helper, !fall(helper, x, z), "snow fell under the cat at " + x + " " + z);
            }
        }

        for (int[] spot : new int[][] {{8, 6}, {5, 2}, {5, 10}, {1, 6}}) {
            check(helper, fall(helper, spot[0], spot[1]), "no snow beside the cat at " + spot[0] + " " + spot[1]);
        }
        done(helper);
    }

    /**
     * A column three million blocks out is in no loaded chunk; fall and settle must both return
     * false, and the chunk at far shifted right by 4 must still not be loaded afterwards.
     */
    @GameTest(m_177046_ = "empty")
    public static void fallingBesideUnloadedWorldLoadsNothing(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        int far = 3000000;
        check(helper, !Storms.fall(level, far, far, USUAL), "fell on unloaded world");
        check(helper, !Storms.settle(level, far, far), "settled unloaded world");
        check(helper, !level.m_7232_(far >> 4, far >> 4), "loaded the world");
        helper.m_177412_();
    }

    // === Settling and melting ==============================================

    @GameTest(m_177046_ = "lift")
    public static void powderSettlesToALastEighth(GameTestHelper helper) {
        floor(helper);
        put(helper, 3, GROUND, 3, 8, 8, false);
        put(helper, 3, GROUND + 1, 3, 1, 1, false);

        for (int i = 0; i < 8; i++) check(helper, settle(helper, 3, 3), "stopped after " + i);
        check(helper, !settle(helper, 3, 3), "took the last eighth");
        holds(helper, 3, GROUND, 3, 1, 1, false);
        air(helper, 3, GROUND + 1, 3);
        done(helper);
    }

    /**
     * Over 40 rounds, the packed block with 7 layers and 4 powder loses three powder eighths and
     * ends at (4,1); a block with no powder, powder under a packed block, and powder under a torch
     * all keep their state.
     */
    @GameTest(m_177046_ = "lift")
    public static void settlingKeepsWhatWasThere(GameTestHelper helper) {
        floor(helper);
        // Settling takes only loose powder from the top of a column, down to a
        // last eighth; covered powder and plain layers stay as they are.
        put(helper, 1, GROUND, 1, 7, 4, true);
        put(helper, 3, GROUND, 3, 5, 0, false);
        put(helper, 5, GROUND, 5, 8, 8, false);
        put(helper, 5, GROUND + 1, 5, 8, 0, true);
        put(helper, 7, GROUND, 7, 8, 8, true);
        helper.m_177245_(sky(7, GROUND + 1, 7), Blocks.f_50081_);

        for (int i = 0; i < 40; i++) {
            settle(helper, 1, 1);
            settle(helper, 3, 3);
            settle(helper, 5, 5);
            settle(helper, 7, 7);
        }
        holds(helper, 1, GROUND, 1, 4, 1, true);
        holds(helper, 3, GROUND, 3, 5, 0, false);
        holds(helper, 5, GROUND, 5, 8, 8, false);
        holds(helper, 5, GROUND + 1, 5, 8, 0, true);
        holds(helper, 7, GROUND, 7, 8, 8, true);
        check(helper, block(helper, 7, GROUND + 1, 7).m_60713_(Blocks.f_50081_), "the torch came off");
        done(helper);
    }

    /**
     * Builds the floor with a torch at 2,2, then runs the checks after 10 ticks and finishes the
     * test.
     */
    private static void lit(GameTestHelper helper, Runnable then) {
        floor(helper);
        // A torch to light the spots around it.
        helper.m_177245_(sky(2, GROUND, 2), Blocks.f_50081_);
        helper.m_177306_(10, () -> {
            then.run();
            done(helper);
        });
    }

    /**
     * Calls the random tick of whatever state is at the spot, on the live level with the level's
     * random source.
     */
    private static void randomTick(GameTestHelper helper, int x, int y, int z) {
        BlockPos at = abs(helper, x, y, z);
        helper.m_177100_().m_8055_(at).m_222972_(helper.m_177100_(), at, helper.m_177100_().f_46441_);
    }

    /**
     * One random tick melts thin snow next to the torch, with or without powder, and the grass
     * below must lose its snowy flag.
     */
    @GameTest(m_177046_ = "lift")
    public static void thinSnowMeltsByABrightLight(GameTestHelper helper) {
        lit(helper, () -> {
            helper.m_177252_(sky(3, GROUND - 1, 2), Blocks.f_50440_.m_49966_().m_61124_(BlockStateProperties.f_61451_, true));
            put(helper, 3, GROUND, 2, 3, 0, false);
            put(helper, 1, GROUND, 2, 3, 3, false);

            randomTick(helper, 3, GROUND, 2);
            randomTick(helper, 1, GROUND, 2);

            // The snow melts, and the grass under it is no longer snowy.
            air(helper, 3, GROUND, 2);
            air(helper, 1, GROUND, 2);
            check(helper, !block(helper, 3, GROUND - 1, 2).m_61143_(BlockStateProperties.f_61451_),
                    "grass still snowy");
        });
    }

    /**
     * Packed snow near the same torch survives a random tick, both with and without powder.
     */
    @GameTest(m_177046_ = "lift")
    public static void packedSnowNeverMelts(GameTestHelper helper) {
        lit(helper, () -> {
            put(helper, 3, GROUND, 2, 3, 0, true);
            put(helper, 1, GROUND, 2, 1, 1, true);

            randomTick(helper, 3, GROUND, 2);
            randomTick(helper, 1, GROUND, 2);

            holds(helper, 3, GROUND, 2, 3, 0, true);
            holds(helper, 1, GROUND, 2, 1, 1, true);
        });
    }

    /**
     * A full block covered by more snow keeps its snow when ticked; once the top block is ticked
     * and melts, the lower one still holds.
     */
    @GameTest(m_177046_ = "lift")
    public static void onlyTheTopOfAStackMelts(GameTestHelper helper) {
        lit(helper, () -> {
            put(helper, 3, GROUND, 2, 8, 0, false);
            put(helper, 3, GROUND + 1, 2, 2, 0, false);

            // The covered block keeps its snow; only the top one melts.
            randomTick(helper, 3, GROUND, 2);
            holds(helper, 3, GROUND, 2, 8, 0, false);
            holds(helper, 3, GROUND + 1, 2, 2, 0, false);

            randomTick(helper, 3, GROUND + 1, 2);
            air(helper, 3, GROUND + 1, 2);
            holds(helper, 3, GROUND, 2, 8, 0, false);
        });
    }

    /**
     * Far from the torch, a random tick leaves 3 layers unchanged.
     */
    @GameTest(m_177046_ = "lift")
    public static void snowInTheDarkStays(GameTestHelper helper) {
        floor(helper);
        // With no torch nearby, the snow stays.
        put(helper, 8, GROUND, 8, 3, 0, false);
        helper.m_177306_(10, () -> {
            randomTick(helper, 8, GROUND, 8);
            holds(helper, 8, GROUND, 8, 3, 0, false);
            done(helper);
        });
    }

    /**
     * The sloped snow state must report random ticking, or no melting or settling by random ticks
     * would ever happen.
     */
    @GameTest(m_177046_ = "empty")
    public static void slopedSnowTakesRandomTicks(GameTestHelper helper) {
        check(helper, SlopeSnowBlock.of(1, 0, false).m_60823_(), "no random ticks");
        helper.m_177412_();
    }

    /**
     * With sloping off, a vanilla snow layer refuses the storm and keeps the very same state,
     * while bare ground still takes two falls, ending at (2,2).
     */
    @GameTest(m_177046_ = "lift")
    public static void withSlopingOffAStormLeavesOrdinarySnowAlone(GameTestHelper helper) {
        floor(helper);
        BlockState ordinary = Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 3);
        BlockPos at = abs(helper, 3, GROUND, 3);
        helper.m_177100_().m_7731_(at, ordinary, 18);

        SnowSettings.Values off = new SnowSettings.Values(false, 4500, DEEPEST, 4000);
        check(helper, !Storms.fall(helper.m_177100_(), at.m_123341_(), at.m_123343_(), off),
                "fell on ordinary snow");
        check(helper, block(helper, 3, GROUND, 3) == ordinary, "changed to " + block(helper, 3, GROUND, 3));

        // Bare ground and sloped snow still take the storm with sloping off.
        BlockPos bare = abs(helper, 7, GROUND, 7);
        check(helper, Storms.fall(helper.m_177100_(), bare.m_123341_(), bare.m_123343_(), off), "nothing on bare ground");
        check(helper, Storms.fall(helper.m_177100_(), bare.m_123341_(), bare.m_123343_(), off), "nothing on sloped snow");
        holds(helper, 7, GROUND, 7, 2, 2, false);
        done(helper);
    }

    /** Random-ticks the topmost snow in a column, 400 times over. */
    private static void randomTicks(GameTestHelper helper, int x, int z) {
        for (int i = 0; i < 400; i++) {
            for (int y = HIGHEST; y >= GROUND; y--) {
                BlockPos at = abs(helper, x, y, z);
                BlockState state = helper.m_177100_().m_8055_(at);
                if (SnowWorld.isSnow(state)) {
                    state.m_222972_(helper.m_177100_(), at, helper.m_177100_().f_46441_);
                    break;
                }
            }
        }
    }

    /**
     * Twelve eighths of powder under a stone ceiling settle by random ticks down to a last eighth;
     * the first check requires clear weather before this runs.
     */
    @GameTest(m_177046_ = "lift")
    public static void powderUnderCoverSettlesToo(GameTestHelper helper) {
        floor(helper);
        // The test world must not be raining.
        check(helper, !helper.m_177100_().m_46471_(), "the test world is not clear");

        // Powder under a ceiling still settles down to a last eighth.
        put(helper, 3, GROUND, 3, 8, 8, false);
        put(helper, 3, GROUND + 1, 3, 4, 4, false);
        helper.m_177245_(sky(3, GROUND + 4, 3), Blocks.f_50069_);

        randomTicks(helper, 3, 3);
        holds(helper, 3, GROUND, 3, 1, 1, false);
        air(helper, 3, GROUND + 1, 3);
        done(helper);
    }

    /**
     * After 400 rounds of random ticks, powder open to the sky, powder with a torch on it under a
     * ceiling, and covered snow without powder all keep their states.
     */
    @GameTest(m_177046_ = "lift")
    public static void randomTicksSettleNothingElse(GameTestHelper helper) {
        floor(helper);
        // Powder open to the sky.
        put(helper, 2, GROUND, 2, 6, 6, false);
        // Powder under a ceiling, with a torch on it.
        put(helper, 5, GROUND, 5, 8, 8, false);
        helper.m_177245_(sky(5, GROUND + 1, 5), Blocks.f_50081_);
        helper.m_177245_(sky(5, GROUND + 4, 5), Blocks.f_50069_);
        // Snow without powder under a ceiling.
        put(helper, 8, GROUND, 8, 6, 0, false);
        helper.m_177245_(sky(8, GROUND + 4, 8), Blocks.f_50069_);

        randomTicks(helper, 2, 2);
        randomTicks(helper, 5, 5);
        randomTicks(helper, 8, 8);
        holds(helper, 2, GROUND, 2, 6, 6, false);
        holds(helper, 5, GROUND, 5, 8, 8, false);
        holds(helper, 8, GROUND, 8, 6, 0, false);
        done(helper);
    }

    /**
     * The storm speed settings in SnowSettings.SPEC must reject 199 and accept 200.
     */
    @GameTest(m_177046_ = "empty")
    public static void stormsCannotBeSetFastEnoughToLag(GameTestHelper helper) {
        // Both speeds refuse anything below 200.
        for (String name : new String[] {"storms.ticksPerEighth", "storms.settleTicksPerEighth"}) {
            ForgeConfigSpec.ValueSpec speed = (ForgeConfigSpec.ValueSpec) SnowSettings.SPEC.getSpec().get(name);
            check(helper, !speed.test(199), name + " may be 199");
            check(helper, speed.test(200), name + " may not be 200");
        }
        helper.m_177412_();
    }

    /**
     * Snow makers refuse three falls in a row and stay bare on top, while the column between them
     * still takes snow.
     */
    @GameTest(m_177046_ = "lift")
    public static void snowDoesNotCollectOnSnowMakers(GameTestHelper helper) {
        floor(helper);
        helper.m_177252_(sky(3, GROUND, 3), GunRegistry.GUN.get().m_49966_());
        helper.m_177252_(sky(7, GROUND, 3), GunRegistry.FAN.get().m_49966_());

        for (int x : new int[] {3, 7}) {
            // Several storms in a row over each snow maker.
            for (int tries = 0; tries < 3; tries++) {
                check(helper, !fall(helper, x, 3), "snow fell on the snow maker at " + x);
            }
            check(helper, block(helper, x, GROUND + 1, 3).m_60795_(),
                    "snow lies on the snow maker at " + x + ": " + block(helper, x, GROUND + 1, 3));
        }

        check(helper, fall(helper, 5, 3), "no snow beside the snow makers");
        done(helper);
    }
}
