package dev.sytalio.common.snow;

import dev.sytalio.common.TestPlayers;
import dev.sytalio.snow.GunAim;
import dev.sytalio.snow.GunReach;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Snowmaking, held to the Forge game-test server by running it on a floor built at
 * {@link #SKY}, high above anything the template left there.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SnowmakingGameTests {

    /** The floor is laid out high and empty, clear of whatever the template holds. */
    private static final int SKY = 300;

    /** The floor is {@value #LONG} blocks long ... */
    private static final int LONG = 30;

    /** ... and {@value #WIDE} blocks wide. */
    private static final int WIDE = 13;

    /** Where the gun stands on the floor. */
    private static final int GUN_X = 2;
    private static final int GUN_Z = 6;

    /**
     * The y given here is counted from SKY. Layers 0 and 1 are the floor and 2 is the first layer
     * snow lies on.
     */
    private static BlockPos sky(int x, int y, int z) {
        return new BlockPos(x, SKY + y, z);
    }

    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) helper.m_177284_(message);
    }

    /**
     * A fresh floor: {@value #WIDE} by {@value #LONG} blocks of stone two deep, with the air above
     * it cleared, the weather made cold everywhere and a large budget.
     */
    private static void floor(GameTestHelper helper) {
        for (int y = 6; y >= 2; y--)
            for (int x = 0; x < LONG; x++)
                for (int z = 0; z < WIDE; z++)
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
        for (int x = 0; x < LONG; x++)
            for (int z = 0; z < WIDE; z++) {
                helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(sky(x, 1, z), Blocks.f_50069_);
            }
        // This is cold everywhere. A budget of 4096, the top of the config range, gives 110 calls
        // room.
        Snowmaking.cold = (level, x, z) -> true;
        Snowmaking.budget = 4096;
    }

    /**
     * Layers 0 to 6 are cleared, the floor included. The shared weather hooks are put back for
     * later tests.
     */
    private static void done(GameTestHelper helper) {
        Snowmaking.cold = Storms::snowsAt;
        Snowmaking.anywhere = SnowmakingSettings.configured();
        Snowmaking.budget = SnowmakingSettings.MAX_USUAL;
        for (int y = 6; y >= 0; y--)
            for (int x = 0; x < LONG; x++)
                for (int z = 0; z < WIDE; z++)
                    helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
        helper.m_177412_();
    }

    /** Whether a column has snow lying on the floor. */
    private static boolean snowy(GameTestHelper helper, int x, int z) {
        return SnowWorld.isSnow(helper.m_177232_(sky(x, 2, z)));
    }

    /**
     * This sums eighths on layer 2 only, so it counts snow no deeper than one block.
     */
    private static int count(GameTestHelper helper) {
        int n = 0;
        for (int x = 0; x < LONG; x++)
            for (int z = 0; z < WIDE; z++)
                n += SnowStacks.eighths(helper.m_177232_(sky(x, 2, z)));
        return n;
    }

    private static int lay(GameTestHelper helper, int calls) {
        BlockPos gun = helper.m_177449_(sky(GUN_X, 2, GUN_Z));
        return Snowmaking.lay(helper.m_177100_(), gun, 3, GunReach.Kind.FIXED, calls, 0);
    }

    /**
     * Laid on exactly the columns within reach - from one to 22 blocks ahead of the gun and up to
     * two to either side - and no others.
     */
    @GameTest(m_177046_ = "lift")
    public static void layingMakesPowderOnTheColumnsInReachAndNoOthers(GameTestHelper helper) {
        floor(helper);

        lay(helper, 110);

        for (int x = 0; x < LONG; x++)
            for (int z = 0; z < WIDE; z++) {
                // The reach window is x 3 to 24 and z 4 to 8 from the gun at 2,6. That is 22 by 5
                // = 110 columns, which is why the tests make 110 calls.
                boolean inReach = x >= GUN_X + 1 && x <= GUN_X + 22 && z >= GUN_Z - 2 && z <= GUN_Z + 2;
                check(helper, snowy(helper, x, z) == inReach, "column " + x + "," + z
                    + (inReach ? " has no snow" : " has snow"));
            }

        done(helper);
    }

    /**
     * A gun where its biome cannot snow must make nothing - unless snowmaking anywhere has been
     * switched on.
     */
    @GameTest(m_177046_ = "lift")
    public static void aWarmPlaceIsSkippedUnlessAnywhereIsSet(GameTestHelper helper) {
        floor(helper);
        Snowmaking.cold = (level, x, z) -> false;

        lay(helper, 110);
        check(helper, count(helper) == 0, "snow in a warm place");

        Snowmaking.anywhere = () -> true;
        lay(helper, 110);
        // The warm pass laid nothing, so all 110 eighths counted here come from the second pass,
        // one eighth for each call.
        check(helper, count(helper) == 110, "anywhere laid " + count(helper));

        done(helper);
    }

    /**
     * No snow is laid on a column where someone is standing, but the columns beside it still get
     * theirs.
     */
    @GameTest(m_177046_ = "lift")
    public static void nobodyStandingInTheWayIsBuried(GameTestHelper helper) {
        floor(helper);

        ServerPlayer player = TestPlayers.join(helper);
        player.m_143403_(GameType.SURVIVAL);
        try {
            // The player stands in the middle of the column eight ahead, on the first layer above
            // the floor.
            Vec3 at = helper.m_177227_(new Vec3(GUN_X + 8 + 0.5, SKY + 2, GUN_Z + 0.5));
            player.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);

            lay(helper, 110);

            // The player is not stuck inside any snow.
            check(helper, helper.m_177100_().m_45786_(player), "the player is inside snow");
            // Their own column got no snow.
            check(helper, !snowy(helper, GUN_X + 8, GUN_Z), "snow was laid on the column someone stands in");
            // ... the columns beside them are not refused as well.
            check(helper, snowy(helper, GUN_X + 9, GUN_Z) && snowy(helper, GUN_X + 7, GUN_Z), "the columns beside were skipped too");
        } finally {
            // The player leaves in finally so that a failed check does not leave them on the
            // server for later tests.
            TestPlayers.leave(player);
        }

        done(helper);
    }

    /**
     * The budget caps what is laid, and is used up by what was laid.
     */
    @GameTest(m_177046_ = "lift")
    public static void thePerTickBudgetCapsTheWork(GameTestHelper helper) {
        floor(helper);
        // A budget of 3 against 10 calls should lay exactly 3 eighths and leave nothing over.
        Snowmaking.budget = 3;

        lay(helper, 10);
        check(helper, count(helper) == 3, "laid " + count(helper));
        check(helper, Snowmaking.budget == 0, "budget left " + Snowmaking.budget);

        done(helper);
    }

    /**
     * Laying snow near a gun in unloaded land must not load the chunks it would lay on.
     */
    @GameTest(m_177046_ = "lift")
    public static void anUnloadedColumnIsNotLoaded(GameTestHelper helper) {
        floor(helper);

        // A place far from anything the test loads.
        BlockPos far = new BlockPos(2_000_000, SKY, 2_000_000);
        check(helper, !helper.m_177100_().m_46805_(far), "the far place is loaded already");

        // The far place is passed straight in as the gun position, with no conversion relative to
        // the test.
        Snowmaking.lay(helper.m_177100_(), far, 3, GunReach.Kind.FIXED, 50, 0);

        // Five blocks ahead is inside the reach, where the first snow would have gone.
        check(helper, !helper.m_177100_().m_46805_(far.m_7918_(5, 0, 0)), "a chunk was loaded");

        done(helper);
    }

    /**
     * The eighths of snow lying in a column, over every layer the snow may have piled up to.
     */
    private static int depthAt(GameTestHelper helper, int x, int z) {
        // Layers 2 to 6 are the ones floor clears, so every eighth the tests can pile up is
        // counted.
        int eighths = 0;
        for (int y = 2; y <= 6; y++)
            eighths += SnowStacks.eighths(helper.m_177232_(sky(x, y, z)));
        return eighths;
    }

    @GameTest(m_177046_ = "lift")
    public static void snowThinsTowardsTheFarEndOfTheReach(GameTestHelper helper) {
        floor(helper);

        // Two full turns of the schedule, so every aim in it is thrown twice before the depths are
        // compared.
        int cycle = GunReach.schedule(GunReach.Kind.FIXED, 270, GunAim.defaultPitch(GunReach.Kind.FIXED)).length;
        lay(helper, 2 * cycle);

        // Straight ahead of the gun, at 11, 17 and 22 blocks out.
        int near = depthAt(helper, GUN_X + 11, GUN_Z);
        int middle = depthAt(helper, GUN_X + 17, GUN_Z);
        int far = depthAt(helper, GUN_X + 22, GUN_Z);
        // A far depth of at most 4 eighths means no more than half a block lies 22 blocks out.
        check(helper, near > middle && middle > far && far > 0 && far <= 4,
            "depths 11, 17 and 22 ahead: " + near + ", " + middle + ", " + far);

        done(helper);
    }
}
