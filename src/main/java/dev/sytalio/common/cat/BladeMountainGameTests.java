package dev.sytalio.common.cat;

import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.common.snow.SnowStacks;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Grooming against a climb: a snowcat drives up a snow-covered mountain
 * with its blade at a given setting, and no snow may be made or lost on
 * the way, counting what is in its bin.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class BladeMountainGameTests {

    /** Where along z the mountain starts to rise. */
    private static final int FOOT = 14;

    /**
     * The height of the mountain's surface at {@code z}: one block higher
     * every {@code run} blocks past {@link #FOOT}, at most eight higher.
     */
    private static int surface(int z, int run) {
        // Integer steps, clamped to 0..8. With run 4, z 14 to 17 gives 2, z 18 gives 3, and z 46
        // and beyond gives 10. With run 2, the top is reached at z 30.
        return 2 + Math.min(8, Math.max(0, (z - FOOT) / run));
    }

    /**
     * All the snow on the test area, in eighths — the bin included, since
     * it holds what the blade has taken up.
     */
    private static int everySnow(GameTestHelper helper, SnowcatEntity cat) {
        // The count starts from the bin, so snow the blade has taken up is not counted as lost.
        int eighths = cat.bin();
        // Same 11 by 48 area that mountain() covers.
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 48; z++) {
                eighths += depth(helper, x, z);
            }
        }
        return eighths;
    }

    /** The snow in one column, in eighths. */
    private static int depth(GameTestHelper helper, int x, int z) {
        int eighths = 0;
        // From y 2 up, which covers the highest surface (10) plus several stacked layers of snow.
        for (int y = 2; y < 60; y++) {
            eighths += SnowStacks.eighths(helper.m_177232_(new BlockPos(x, y, z)));
        }
        return eighths;
    }

    /**
     * A mountain climbing 1 block in {@code run}, with {@code eighths} of
     * snow on it.
     */
    private static void mountain(GameTestHelper helper, int run, int eighths) {
        SnowcatGameTests.ground(helper);
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 48; z++) {
                int top = surface(z, run);
                for (int y = 2; y < top; y++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                }
                int y = top;
                // One block holds at most 8 eighths. For example, 16 gives two full layers, and 20
                // would give 8, 8 and 4.
                for (int left = eighths; left > 0; left -= 8) {
                    helper.m_177252_(new BlockPos(x, y, z),
                            SlopeSnowBlock.of(Math.min(8, left), 0, false));
                    y++;
                }
            }
        }
    }

    private static void climb(GameTestHelper helper, dev.sytalio.cat.BladeSetting setting,
                              int run, int eighths) {
        mountain(helper, run, eighths);
        GroomingGameTests.player(helper, player -> {
            SnowcatEntity cat = BladeGameTests.board(helper, CatRegistry.COMPACT.get(), player, 6.5,
                    setting);
            // The baseline is taken after boarding, so whatever boarding does to the snow is not
            // counted against the climb.
            int snow = everySnow(helper, cat);
            // Drives until 34 along or 200 ticks, whichever comes first.
            for (int tick = 0; tick < 200 && BladeGameTests.along(helper, cat) < 34.0; tick++) {
                BladeGameTests.hold(helper, cat, player, 1, 1);
            }
            StringBuilder lane = new StringBuilder();
            // The centre column is sampled every 2 blocks from 6 before the foot; this is used
            // only in the failure message.
            for (int z = FOOT - 6; z <= FOOT + 30; z += 2) {
                lane.append(' ').append(depth(helper, 5, z));
            }
            // Exact equality, so even one eighth made or lost fails the test.
            SnowcatGameTests.check(helper, everySnow(helper, cat) == snow,
                    setting + " up a 1 in " + run + " mountain: snow went from " + snow + " to "
                            + everySnow(helper, cat) + " (bin " + cat.bin() + ", at "
                            + BladeGameTests.along(helper, cat) + ", jammed " + cat.jammed()
                            + "), depths every 2 from z 8:" + lane);
        });
        SnowcatGameTests.done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void levelUpAGentleMountainKeepsTheSnow(GameTestHelper helper) {
        climb(helper, dev.sytalio.cat.BladeSetting.LEVEL, 4, 16);
    }

    @GameTest(m_177046_ = "lift")
    public static void upOneUpAGentleMountainKeepsTheSnow(GameTestHelper helper) {
        climb(helper, dev.sytalio.cat.BladeSetting.UP_ONE, 4, 16);
    }

    @GameTest(m_177046_ = "lift")
    public static void upHalfUpAGentleMountainKeepsTheSnow(GameTestHelper helper) {
        climb(helper, dev.sytalio.cat.BladeSetting.UP_HALF, 4, 16);
    }

    @GameTest(m_177046_ = "lift")
    public static void levelUpASteepMountainKeepsTheSnow(GameTestHelper helper) {
        climb(helper, dev.sytalio.cat.BladeSetting.LEVEL, 2, 16);
    }

    @GameTest(m_177046_ = "lift")
    public static void upOneUpASteepMountainKeepsTheSnow(GameTestHelper helper) {
        climb(helper, dev.sytalio.cat.BladeSetting.UP_ONE, 2, 16);
    }
}
