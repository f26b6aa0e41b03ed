/*
 * Game tests that build a small meadow high above the test structure, put one two-block plant at
 * column (3,3), and call Storms.fall and Storms.settle straight on that column instead of waiting
 * for weather. Each test starts with meadow, drives snow in or out, checks the result through
 * holds, top or whole, and ends with done, which clears the area and passes. Failures go through
 * check with a message that shows the state actually found. Storms.fall always gets the fixed
 * USUAL settings, so results do not depend on the configured ones.
 */
package dev.sytalio.common.snow;

import dev.sytalio.SytaLio;
import dev.sytalio.common.TestPlayers;
import dev.sytalio.item.SnowShovelItem;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for snow covering, settling on and leaving a tall plant.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class TallPlantGameTests {

    /** Height above the test structure at which the meadow is built. */
    private static final int SKY = 300;
    /** Width of the meadow along each side. */
    private static final int WIDE = 11;

    /**
     * Passed to every Storms.fall call here in place of SnowSettings.get(), which tickChunk would
     * read.
     */
    private static final SnowSettings.Values USUAL = new SnowSettings.Values(true, 4_500, 24, 4_000);
    /**
     * LOW and HIGH differ only in the plant's half property, so equals on them tells the lower and
     * upper halves apart in whole and in the plantUnder checks.
     */
    private static final BlockState LOW = Blocks.f_50357_.m_49966_();
    private static final BlockState HIGH = LOW.m_61124_(DoublePlantBlock.f_52858_,
            DoubleBlockHalf.UPPER);

    /**
     * Reports only when ok is false; callers build the message from the found state so a failure
     * shows what was there.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.m_177284_(message);
        }
    }

    /** A spot on the meadow; the meadow is {@link #WIDE} across. */
    private static BlockPos sky(int x, int y, int z) {
        // y counts from SKY, so y 0 and 1 are the ground layers and y 2 and 3 are the plant's
        // lower and upper halves.
        return new BlockPos(x, SKY + y, z);
    }

    /**
     * Storms and the level work in world coordinates, so meadow spots are turned into them here.
     */
    private static BlockPos abs(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177449_(sky(x, y, z));
    }

    private static BlockState block(GameTestHelper helper, int x, int y, int z) {
        return helper.m_177232_(sky(x, y, z));
    }

    /**
     * Clears rows 10 down to 2 across the whole meadow, lays the two ground layers at y 0 and 1,
     * then places the plant with its lower half at (3,2,3).
     */
    private static void meadow(GameTestHelper helper) {
        for (int y = 10; y >= 2; y--) {
            for (int x = 0; x < WIDE; x++) {
                for (int z = 0; z < WIDE; z++) {
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
                }
            }
        }
        for (int x = 0; x < WIDE; x++) {
            for (int z = 0; z < WIDE; z++) {
                helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(sky(x, 1, z), Blocks.f_50440_);
            }
        }
        DoublePlantBlock.m_153173_(helper.m_177100_(), LOW, abs(helper, 3, 2, 3), 3);
        // Remove any entities left in the area, sparing players.
        AABB area = new AABB(abs(helper, 0, 0, 0), abs(helper, WIDE, 10, WIDE));
        // Storms.occupied refuses to drop snow where a counted entity stands, so a leftover entity
        // could make an eighth fail to land.
        helper.m_177100_().m_6443_(Entity.class, area, entity -> !(entity instanceof Player))
                .forEach(Entity::m_146870_);
    }

    /**
     * Clears down to y 0, ground included, so nothing of the meadow is left when the test passes.
     */
    private static void done(GameTestHelper helper) {
        for (int y = 10; y >= 0; y--) {
            for (int x = 0; x < WIDE; x++) {
                for (int z = 0; z < WIDE; z++) {
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
                }
            }
        }
        helper.m_177412_();
    }

    private static boolean fall(GameTestHelper helper) {
        // Only x and z of this position matter; Storms.fall finds the height itself from the
        // heightmap, so the y of 0 is never used.
        BlockPos at = abs(helper, 3, 0, 3);
        return Storms.fall(helper.m_177100_(), at.m_123341_(), at.m_123343_(), USUAL);
    }

    private static void falls(GameTestHelper helper, int times) {
        for (int i = 0; i < times; i++) {
            // Every call must land; the count in the message starts at 1, so a failing third call
            // reads "the 3th eighth".
            check(helper, fall(helper), "the " + (i + 1) + "th eighth did not land");
        }
    }

    /** @param layers the eighths the cover should hold */
    private static void holds(GameTestHelper helper, int y, int layers, BlockState plant) {
        // The cover must be the COVERED block with exactly this many layers, and PlantCover must
        // report the given plant under it.
        BlockState state = block(helper, 3, y, 3);
        check(helper, state.m_60734_() == SnowRegistry.COVERED.get()
                        && state.m_61143_(SlopeSnowBlock.LAYERS) == layers,
                "expected a cover of " + layers + " at " + y + ", found " + state);
        check(helper, plant.equals(PlantCover.plantUnder(helper.m_177100_(), abs(helper, 3, y, 3))),
                "at " + y + " the cover holds "
                        + PlantCover.plantUnder(helper.m_177100_(), abs(helper, 3, y, 3)));
    }

    private static void top(GameTestHelper helper, BlockState plant) {
        BlockState state = block(helper, 3, 3, 3);
        check(helper, state.m_60734_() == SnowRegistry.PLANT_TOP.get(),
                "expected the plant top, found " + state);
        check(helper, plant.equals(PlantCover.plantUnder(helper.m_177100_(), abs(helper, 3, 3, 3))),
                "the plant top holds "
                        + PlantCover.plantUnder(helper.m_177100_(), abs(helper, 3, 3, 3)));
    }

    private static void whole(GameTestHelper helper, String how) {
        check(helper, block(helper, 3, 2, 3).equals(LOW) && block(helper, 3, 3, 3).equals(HIGH),
                how + ": found " + block(helper, 3, 2, 3) + " over "
                        + block(helper, 3, 3, 3));
    }

    @GameTest(m_177046_ = "lift")
    public static void aStormCoversATallPlantInTwoParts(GameTestHelper helper) {
        meadow(helper);
        falls(helper, 1);

        // One eighth turns the lower half into a one-layer cover holding LOW, while the upper half
        // becomes a plant top holding HIGH.
        holds(helper, 2, 1, LOW);
        top(helper, HIGH);
        // The plant top has no collision.
        check(helper, helper.m_177100_().m_8055_(abs(helper, 3, 3, 3))
                .m_60812_(helper.m_177100_(), abs(helper, 3, 3, 3)).m_83281_(),
                "the plant top has collision");
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void snowRisesUpTheWholePlant(GameTestHelper helper) {
        meadow(helper);
        falls(helper, 8);

        holds(helper, 2, 8, LOW);
        top(helper, HIGH);

        // With the lower cover full at 8, the ninth eighth starts a cover at y 3 holding HIGH in
        // place of the plant top; seven more fill it to 8.
        falls(helper, 1);
        holds(helper, 3, 1, HIGH);

        falls(helper, 7);
        holds(helper, 3, 8, HIGH);
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void settlingUncoversFromTheTopDown(GameTestHelper helper) {
        meadow(helper);
        falls(helper, 10);
        // Ten falls: eight fill the cover at y 2 and the other two land at y 3.
        holds(helper, 3, 2, HIGH);

        for (int i = 0; i < 2; i++) {
            Storms.settle(helper.m_177100_(), abs(helper, 3, 0, 3).m_123341_(),
                    abs(helper, 3, 0, 3).m_123343_());
        }
        // Two settles take the upper cover from 2 down to nothing, which must bring back the plant
        // top while the lower cover keeps all 8.
        top(helper, HIGH);
        holds(helper, 2, 8, LOW);

        Storms.settle(helper.m_177100_(), abs(helper, 3, 0, 3).m_123341_(),
                abs(helper, 3, 0, 3).m_123343_());
        // Only once the upper cover is gone does settling reach the lower one, taking it from 8 to
        // 7.
        holds(helper, 2, 7, LOW);
        top(helper, HIGH);
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void breakingTheLowerSnowBringsBackTheWholePlant(GameTestHelper helper) {
        meadow(helper);
        falls(helper, 3);

        // Breaking the three-layer lower cover without drops must restore both plant halves
        // exactly as LOW over HIGH.
        helper.m_177100_().m_46961_(abs(helper, 3, 2, 3), false);
        whole(helper, "after breaking the snow");
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void theShovelBringsBackTheWholePlant(GameTestHelper helper) {
        meadow(helper);
        falls(helper, 1);

        ServerPlayer player = TestPlayers.join(helper);
        try {
            player.m_143403_(GameType.SURVIVAL);
            ItemStack shovel = new ItemStack(SytaLio.SNOW_SHOVEL.get());
            // An empty shovel, with the player three blocks above the lower cover, so dig acts on
            // the covered plant.
            SnowShovelItem.setLoad(shovel, 0);
            player.m_21008_(InteractionHand.MAIN_HAND, shovel);
            BlockPos at = abs(helper, 3, 2, 3);
            Vec3 above = Vec3.m_82539_(at).m_82520_(0.0D, 3.0D, 0.0D);
            player.m_6027_(above.f_82479_, above.f_82480_, above.f_82481_);

            SnowShovelItem.dig(player, at);
            whole(helper, "after the shovel");
        } finally {
            // Runs even when a step throws, so the joined player never stays in the level.
            TestPlayers.leave(player);
        }
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void snowPutOnThePlantTopCoversIt(GameTestHelper helper) {
        meadow(helper);
        falls(helper, 8);

        // Snow placed straight onto the plant top.
        helper.m_177100_().m_7731_(abs(helper, 3, 3, 3), SlopeSnowBlock.of(2, 2, false), 3);
        // Snow set straight onto the plant top must become a two-layer cover holding HIGH, leaving
        // the full lower cover untouched.
        holds(helper, 3, 2, HIGH);
        holds(helper, 2, 8, LOW);
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aPlantTopWithoutItsSnowGoes(GameTestHelper helper) {
        meadow(helper);
        falls(helper, 1);

        // Replacing the lower cover with another block must remove the plant top above it as well.
        helper.m_177100_().m_7731_(abs(helper, 3, 2, 3), Blocks.f_50069_.m_49966_(), 3);
        check(helper, block(helper, 3, 3, 3).m_60795_(),
                "the plant top is " + block(helper, 3, 3, 3));
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void thePlantReachesPlayers(GameTestHelper helper) {
        meadow(helper);
        falls(helper, 1);

        for (int y : new int[] {2, 3}) {
            // Both the cover and the plant top must carry a block entity whose tag has a Plant
            // entry and which yields a non-null result for players, at y 2 and y 3.
            BlockEntity entity = helper.m_177100_().m_7702_(abs(helper, 3, y, 3));
            check(helper, entity != null && entity.m_5995_().m_128441_("Plant")
                            && entity.m_58483_() != null,
                    "nothing for players to draw at " + y);
        }
        done(helper);
    }
}
