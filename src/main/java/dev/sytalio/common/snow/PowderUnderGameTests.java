/*
 * Tests PowderUnder.depth on a column built from stone, a ground block above it, and snow stacked
 * on top. Each probe point is turned from relative to absolute coordinates. Exact double
 * comparisons work because every expected value is a whole number of eighths, which is exact in
 * binary. Each test clears everything down to the stone when it ends.
 */
package dev.sytalio.common.snow;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * {@link PowderUnder}: powder sinks, settled snow does not.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class PowderUnderGameTests {

    /**
     * The test column sits this far up in the structure.
     */
    private static final int SKY = 300;

    private static BlockPos sky(int x, int y, int z) {
        return new BlockPos(x, SKY + y, z);
    }

    private static void ground(GameTestHelper helper) {
        // Clearing from the top down removes any snow left by an earlier test before the ground is
        // laid again.
        for (int y = 6; y >= 2; y--) {
            helper.m_177245_(sky(3, y, 3), Blocks.f_50016_);
        }
        helper.m_177245_(sky(3, 0, 3), Blocks.f_50069_);
        helper.m_177245_(sky(3, 1, 3), Blocks.f_50440_);
    }

    private static double depth(GameTestHelper helper, double up) {
        // The offset 3.5 puts the probe at the centre of column (3, 3).
        Vec3 at = helper.m_177227_(new Vec3(3.5, SKY + up, 3.5));
        return PowderUnder.depth(helper.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_);
    }

    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.m_177284_(message);
        }
    }

    /** Powder is a share of a block up to a whole one, and bare ground is nothing. */
    @GameTest(m_177046_ = "lift")
    public static void powderUnderSomeoneIsAShareOfABlockUpToAWholeOne(GameTestHelper helper) {
        ground(helper);
        check(helper, depth(helper, 2.0) == 0, "bare ground has " + depth(helper, 2.0));
        // Four layers that are all powder and unpacked give 4 / 8 = 0.5 of a block.
        helper.m_177252_(sky(3, 2, 3), SlopeSnowBlock.of(4, 4, false));
        check(helper, depth(helper, 2.5) == 0.5, "four eighths is " + depth(helper, 2.5));
        helper.m_177252_(sky(3, 2, 3), SlopeSnowBlock.of(8, 8, false));
        helper.m_177252_(sky(3, 3, 3), SlopeSnowBlock.of(5, 5, false));
        // The full block and the five layers give 8 + 5 = 13 eighths of powder, and 13 / 8 = 1.625
        // is capped to 1.0.
        check(helper, depth(helper, 3.6) == 1.0, "more than a block is " + depth(helper, 3.6));
        // Looping down to y = 0 also removes the stone and ground, leaving the column empty.
        for (int y = 6; y >= 0; y--) {
            helper.m_177245_(sky(3, y, 3), Blocks.f_50016_);
        }
        helper.m_177412_();
    }

    /** Packed snow and powder buried under it are not loose. */
    @GameTest(m_177046_ = "lift")
    public static void packedSnowAndBuriedPowderAreNotLooseDeep(GameTestHelper helper) {
        ground(helper);
        // Packed snow with zero powder counts as nothing loose.
        helper.m_177252_(sky(3, 2, 3), SlopeSnowBlock.of(6, 0, true));
        check(helper, depth(helper, 2.8) == 0, "packed snow is " + depth(helper, 2.8));
        helper.m_177252_(sky(3, 2, 3), SlopeSnowBlock.of(6, 3, true));
        // Three powder layers on a packed six-layer block give 3 / 8 = 0.375.
        check(helper, depth(helper, 2.8) == 0.375, "powder on packed is " + depth(helper, 2.8));
        helper.m_177252_(sky(3, 2, 3), SlopeSnowBlock.of(8, 8, false));
        helper.m_177252_(sky(3, 3, 3), SlopeSnowBlock.of(2, 0, true));
        // A full block of powder under two packed layers must read 0, since the powder is buried.
        check(helper, depth(helper, 3.3) == 0, "powder under packed snow is " + depth(helper, 3.3));
        for (int y = 6; y >= 0; y--) {
            helper.m_177245_(sky(3, y, 3), Blocks.f_50016_);
        }
        helper.m_177412_();
    }
}
