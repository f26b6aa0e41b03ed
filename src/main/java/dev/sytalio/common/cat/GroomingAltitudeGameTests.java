/*
 * Builds a strip of rough snow at set heights, or over different bases, and checks that a cat band
 * or a rake actually changes it. Each test reuses one strip, calling rough to rebuild it before
 * each run and comparing sampled depth strings from before and after. Failures are collected
 * rather than stopping the test, then reported together through SnowcatGameTests.check before
 * done.
 */
package dev.sytalio.common.cat;

import dev.sytalio.SytaLio;
import dev.sytalio.cat.CatSize;
import dev.sytalio.common.snow.Raking;
import dev.sytalio.common.snow.SlopeSnowBlock;
import dev.sytalio.common.snow.SnowStacks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Grooming by cat and by rake at floors from 20 to 300, and over ice bases.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class GroomingAltitudeGameTests {
    /**
     * These are used as world y directly; only x and z go through helper.m_177449_ in rough and
     * depth.
     */
    private static final int[] FLOORS = {20, 64, 100, 150, 200, 250, 300};

    private static void rough(GameTestHelper helper, int floor) {
        rough(helper, floor, Blocks.f_50069_);
    }

    /** Rough snow at this floor over the given base. */
    private static void rough(GameTestHelper helper, int floor, Block base) {
        ServerLevel level = helper.m_177100_();
        for (int x = 3; x <= 7; x++) {
            for (int z = 2; z <= 31; z++) {
                BlockPos at = helper.m_177449_(new BlockPos(x, 0, z));
                // Clearing floor-1 through floor+9 wipes whatever an earlier run left, which
                // matters where the same floor is roughened twice, as at 150 in the ice test.
                for (int y = floor - 1; y < floor + 10; y++) {
                    level.m_7731_(new BlockPos(at.m_123341_(), y, at.m_123343_()),
                            y == floor - 1 ? base.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
                }
                // The value passed is ROUGH(x, z) / 2 + 1, so it is never below 1: ROUGH 0 or 1
                // gives 1, ROUGH 5 gives 3.
                level.m_7731_(
                        new BlockPos(at.m_123341_(), floor, at.m_123343_()),
                        SlopeSnowBlock.of(GroomingGameTests.ROUGH.applyAsInt(x, z) / 2 + 1, 0, false), 2);
            }
        }
    }

    /**
     * Sums SnowStacks.eighths over the ten blocks from floor upward, so anything at floor+10 or
     * higher is not counted.
     */
    private static int depth(GameTestHelper helper, int floor, int x, int z) {
        BlockPos at = helper.m_177449_(new BlockPos(x, 0, z));
        int eighths = 0;
        for (int y = floor; y < floor + 10; y++) {
            eighths += SnowStacks.eighths(helper.m_177100_()
                    .m_8055_(new BlockPos(at.m_123341_(), y, at.m_123343_())));
        }
        return eighths;
    }

    /**
     * Only x = 5 and z 3 to 12 are sampled, so a change elsewhere along the strip goes unnoticed
     * by the comparison.
     */
    private static String depths(GameTestHelper helper, int floor) {
        StringBuilder found = new StringBuilder();
        for (int z = 3; z <= 12; z++) found.append(' ').append(depth(helper, floor, 5, z));
        return found.toString();
    }

    /** A cat changes the snow at every floor. */
    @GameTest(m_177046_ = "lift")
    public static void aCatGroomsAtAnyHeight(GameTestHelper helper) {
        List<String> stuck = new ArrayList<>();
        GroomingGameTests.player(helper, player -> {
            for (int floor : FLOORS) {
                rough(helper, floor);
                String before = depths(helper, floor);
                boolean any = false;
                // The band runs at every z from 3 to 30. Because any is OR-ed, a single true
                // result is enough for that half of the check.
                for (int z = 3; z <= 30; z++) {
                    BlockPos at = helper.m_177449_(new BlockPos(5, 0, z));
                    any |= CatGrooming.band(player, null, at.m_123341_() + 0.5, floor + 0.5, at.m_123343_() + 0.5,
                            0, CatSize.COMPACT, 3);
                }
                // A floor fails if no call reported a change, or if the sampled depths came out
                // identical.
                if (!any || before.equals(depths(helper, floor))) {
                    stuck.add("cat at y " + floor + " changed nothing:" + before);
                }
            }
        });
        // Joining with "; " lets one run name every floor that failed.
        SnowcatGameTests.check(helper, stuck.isEmpty(), String.join("; ", stuck));
        SnowcatGameTests.done(helper);
    }

    /** So does a rake. */
    @GameTest(m_177046_ = "lift")
    public static void aRakeGroomsAtAnyHeight(GameTestHelper helper) {
        List<String> stuck = new ArrayList<>();
        GroomingGameTests.player(helper, player -> {
            ItemStack rake = new ItemStack(SytaLio.SNOW_RAKE.get());
            player.m_21008_(InteractionHand.MAIN_HAND, rake);
            for (int floor : FLOORS) {
                rough(helper, floor);
                String before = depths(helper, floor);
                boolean any = false;
                // Only every third column is raked: 3, 6, …, 30.
                for (int z = 3; z <= 30; z += 3) {
                    BlockPos top = helper.m_177449_(new BlockPos(5, 0, z));
                    // Rake at the column's top snow block.
                    int y = floor + (depth(helper, floor, 5, z) - 1) / 8;
                    any |= Raking.rake(player, new BlockPos(top.m_123341_(), y, top.m_123343_()), 3, rake);
                }
                if (!any || before.equals(depths(helper, floor))) {
                    stuck.add("rake at y " + floor + " changed nothing:" + before);
                }
            }
        });
        SnowcatGameTests.check(helper, stuck.isEmpty(), String.join("; ", stuck));
        SnowcatGameTests.done(helper);
    }

    /** A cat and a rake each change the snow over ice bases. */
    @GameTest(m_177046_ = "lift")
    public static void aCatAndARakeGroomSnowOnIce(GameTestHelper helper) {
        List<String> stuck = new ArrayList<>();
        GroomingGameTests.player(helper, player -> {
            ItemStack rake = new ItemStack(SytaLio.SNOW_RAKE.get());
            player.m_21008_(InteractionHand.MAIN_HAND, rake);
            // Each base is tried at the single floor 150, with the cat first and then the rake.
            for (Block base : new Block[] {Blocks.f_50126_, Blocks.f_50354_, Blocks.f_50568_}) {
                int floor = 150;
                rough(helper, floor, base);
                String before = depths(helper, floor);
                for (int z = 3; z <= 30; z++) {
                    BlockPos at = helper.m_177449_(new BlockPos(5, 0, z));
                    CatGrooming.band(player, null, at.m_123341_() + 0.5, floor + 0.5, at.m_123343_() + 0.5,
                            0, CatSize.COMPACT, 3);
                }
                // Here the return values of band and rake are ignored, and only a change in the
                // sampled depths counts.
                if (before.equals(depths(helper, floor))) stuck.add("cat on " + base + " changed nothing:" + before);

                // The strip is rebuilt so the rake starts from rough snow rather than from the
                // cat's result.
                rough(helper, floor, base);
                before = depths(helper, floor);
                for (int z = 3; z <= 30; z += 3) {
                    BlockPos top = helper.m_177449_(new BlockPos(5, 0, z));
                    Raking.rake(player, new BlockPos(top.m_123341_(), floor + (depth(helper, floor, 5, z) - 1) / 8,
                            top.m_123343_()), 3, rake);
                }
                if (before.equals(depths(helper, floor))) stuck.add("rake on " + base + " changed nothing:" + before);
            }
        });
        SnowcatGameTests.check(helper, stuck.isEmpty(), String.join("; ", stuck));
        SnowcatGameTests.done(helper);
    }
}
