/*
 * Game tests that build small air lines in a twelve-column strip at y 302, z 3, and drive the
 * compressor by calling serverTick directly instead of waiting on game ticks. Each test sets the
 * power override through AirSettingsForTests, builds with line() or by hand, and judges results
 * with check(). Each test ends with done(), which clears the override and the strip. Because the
 * override is static, a test that skipped done() would leave its power setting to the next test.
 * The tests cover hose reach, payment with power, hose storage, AirTargets, hose direction, the
 * compressor's drain gate and the size of a hose walk.
 */
package dev.sytalio.common.air;

import dev.sytalio.common.pipe.HoseBlockEntity;
import dev.sytalio.common.pipe.PipeRegistry;
import dev.sytalio.common.snow.GunRegistry;
import dev.sytalio.common.snow.SnowGunBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Air runs a line, a too-long line runs nothing, and power is what pays. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class AirGameTests
{
    /**
     * sky(x) is column x at y SKY + 2 = 302 and z 3; line() and done() work on x 0 to 11 and the
     * block under each.
     */
    private static final int SKY = 300;
    private static final int Z = 3;

    private static BlockPos sky(int x)
    {
        return new BlockPos(x, SKY + 2, Z);
    }

    private static void check(GameTestHelper helper, boolean ok, String message)
    {
        // A failed condition hands its message to the helper, while a passed one does nothing, so
        // a test can run several checks in a row.
        if (!ok) helper.m_177284_(message);
    }

    /** A compressor, `hoses` in a chain, a gun at the end, on a stone floor. */
    private static AirCompressorBlockEntity line(GameTestHelper helper, int hoses, boolean power)
    {
        // Every call sets all twelve columns first, so a second line() in the same test builds
        // over the first.
        for (int x = 0; x < 12; x++)
        {
            helper.m_177245_(sky(x), Blocks.f_50016_);
            helper.m_177245_(sky(x).m_7495_(), Blocks.f_50069_);
        }
        AirSettingsForTests.power(power);
        // The compressor goes at x 0, the hoses at 1 to hoses, and the gun at hoses + 1; with up
        // to 10 hoses the gun stays inside the twelve columns.
        helper.m_177252_(sky(0), AirRegistry.COMPRESSOR.get().m_49966_());
        for (int i = 1; i <= hoses; i++)
            helper.m_177252_(sky(i), PipeRegistry.air());
        helper.m_177252_(sky(hoses + 1), GunRegistry.GUN.get().m_49966_());
        return helper.m_177347_(sky(0));
    }

    private static void tick(GameTestHelper helper, AirCompressorBlockEntity compressor, int times)
    {
        // The compressor's world position and state are read once and reused for every call.
        BlockPos at = helper.m_177449_(sky(0));
        BlockState state = helper.m_177100_().m_8055_(at);
        // Each call makes at most MAKES_PER_TICK = 2 mB, so 20 calls make at most 40 mB.
        for (int i = 0; i < times; i++)
            AirCompressorBlockEntity.serverTick(helper.m_177100_(), at, state, compressor);
    }

    private static int gunAir(GameTestHelper helper, int hoses)
    {
        return ((SnowGunBlockEntity) helper.m_177347_(sky(hoses + 1))).air().getFluidAmount();
    }

    private static void done(GameTestHelper helper)
    {
        AirSettingsForTests.reset();
        for (int x = 0; x < 12; x++)
        {
            helper.m_177245_(sky(x), Blocks.f_50016_);
            helper.m_177245_(sky(x).m_7495_(), Blocks.f_50016_);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift")
    public static void aCompressorFillsAGunThroughOneHose(GameTestHelper helper)
    {
        AirCompressorBlockEntity compressor = line(helper, 1, false);
        tick(helper, compressor, 20);
        check(helper, gunAir(helper, 1) > 0, "no air reached the gun");
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aHoseChainCarriesSixAndNotSeven(GameTestHelper helper)
    {
        AirCompressorBlockEntity six = line(helper, 6, false);
        tick(helper, six, 20);
        check(helper, gunAir(helper, 6) > 0, "six hoses did not carry");

        // The seven-hose line is built over the six-hose one: x 7, where the first gun stood,
        // becomes hose seven and the new gun is at x 8, so gunAir(helper, 7) reads only the new
        // gun.
        AirCompressorBlockEntity seven = line(helper, 7, false);
        tick(helper, seven, 20);
        check(helper, gunAir(helper, 7) == 0, "seven hoses carried " + gunAir(helper, 7));
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aCompressorMakesNoAirWithoutPowerWhenPowerIsRequired(GameTestHelper helper)
    {
        // With power required and an empty buffer, nothing is made, so both the tank and the gun
        // stay at 0.
        AirCompressorBlockEntity compressor = line(helper, 1, true);
        tick(helper, compressor, 20);
        check(helper, gunAir(helper, 1) == 0 && compressor.tank().getFluidAmount() == 0, "air with no power");

        // Twenty ticks spend at most 20 × 5 = 100 FE, so if any air was made, stored energy must
        // end below 4,000.
        compressor.energy().fill(4_000);
        tick(helper, compressor, 20);
        check(helper, gunAir(helper, 1) > 0, "no air with power");
        check(helper, compressor.energy().getEnergyStored() < 4_000, "no power was used");
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aHoseHoldsNothing(GameTestHelper helper)
    {
        AirCompressorBlockEntity compressor = line(helper, 1, false);
        tick(helper, compressor, 20);

        BlockEntity hose = helper.m_177347_(sky(1));
        // A hose passes air on without holding it, so its handler reports zero tanks.
        IFluidHandler handler = hose.getCapability(ForgeCapabilities.FLUID_HANDLER).resolve().orElseThrow();
        check(helper, handler.getTanks() == 0, "a hose has tanks");
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void freeAirIsOnlyGivenToThisModsOwnBlocks(GameTestHelper helper)
    {
        AirSettingsForTests.power(false);
        // This block is neither a gun nor a hose, so it stands for "another block" in the checks
        // below.
        helper.m_177245_(sky(0), Blocks.f_50087_);
        BlockEntity chest = helper.m_177347_(sky(0));

        helper.m_177252_(sky(1), PipeRegistry.air());
        helper.m_177252_(sky(2), GunRegistry.GUN.get().m_49966_());

        check(helper, AirTargets.allowed(helper.m_177347_(sky(1))) && AirTargets.allowed(helper.m_177347_(sky(2))),
            "free air was refused to the mod's own blocks");
        check(helper, !AirTargets.allowed(chest), "free air was allowed to another block");

        // AirTargets reads the override on every call, so switching it changes the answer for the
        // same block.
        AirSettingsForTests.power(true);
        check(helper, AirTargets.allowed(chest), "paid air was refused to another block");
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aHoseNeverPushesAirBackWhereItCameFrom(GameTestHelper helper)
    {
        AirSettingsForTests.power(true);

        for (int x = 0; x < 5; x++)
        {
            helper.m_177245_(sky(x), Blocks.f_50016_);
            helper.m_177245_(sky(x).m_7495_(), Blocks.f_50069_);
        }
        helper.m_177252_(sky(0), GunRegistry.GUN.get().m_49966_());
        helper.m_177252_(sky(1), PipeRegistry.air());
        helper.m_177252_(sky(2), GunRegistry.GUN.get().m_49966_());

        BlockEntity hose = helper.m_177347_(sky(1));
        // Push air into the hose through its west side, where the first gun sits.
        IFluidHandler handler = hose.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.WEST).resolve().orElseThrow();
        // With a gun on both sides, all 50 mB must go east to the gun at x 2 and none back west to
        // the one at x 0.
        int took = handler.fill(new FluidStack(AirRegistry.AIR.get(), 50), IFluidHandler.FluidAction.EXECUTE);

        int back = ((SnowGunBlockEntity) helper.m_177347_(sky(0))).air().getFluidAmount();
        int onward = ((SnowGunBlockEntity) helper.m_177347_(sky(2))).air().getFluidAmount();
        check(helper, back == 0 && onward == 50 && took == 50,
            "back " + back + ", onward " + onward + ", taken " + took);
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void freeAirCannotBePulledOutOfTheCompressor(GameTestHelper helper)
    {
        // With no hoses the gun sits at x 1, but no tick runs, so the 100 mB stays in the tank for
        // the drain checks.
        AirCompressorBlockEntity compressor = line(helper, 0, false);
        compressor.tank().fill(new FluidStack(AirRegistry.AIR.get(), 100), IFluidHandler.FluidAction.EXECUTE);
        IFluidHandler handler = compressor.getCapability(ForgeCapabilities.FLUID_HANDLER).resolve().orElseThrow();

        // The drain goes through the capability, that is OutputOnly, which gives nothing while
        // power is not required and the full 100 once it is.
        check(helper, handler.drain(100, IFluidHandler.FluidAction.EXECUTE).isEmpty(), "free air was drained out");

        AirSettingsForTests.power(true);
        check(helper, handler.drain(100, IFluidHandler.FluidAction.EXECUTE).getAmount() == 100, "paid air could not be drained");
        done(helper);
    }

    @GameTest(m_177046_ = "lift")
    public static void aBlockOfHosesCostsABoundedWalk(GameTestHelper helper)
    {
        AirSettingsForTests.power(true);

        // A solid 6x6 sheet of hose.
        for (int x = 0; x < 6; x++)
            for (int y = 0; y < 6; y++)
                helper.m_177252_(sky(x).m_6630_(y), PipeRegistry.air());
        helper.m_177252_(sky(0).m_7495_(), AirRegistry.COMPRESSOR.get().m_49966_());

        BlockEntity hose = helper.m_177347_(sky(0));
        IFluidHandler handler = hose.getCapability(ForgeCapabilities.FLUID_HANDLER).resolve().orElseThrow();
        handler.fill(new FluidStack(AirRegistry.AIR.get(), 50), IFluidHandler.FluidAction.EXECUTE);

        // The sheet has 36 hoses, so a count of 32 or fewer from lastVisits() after this one fill
        // shows the walk stopped short of the whole sheet.
        check(helper, HoseBlockEntity.lastVisits() <= 32,
            "visited " + HoseBlockEntity.lastVisits());

        // done() covers only sky(x) and the block under it for x 0 to 11, so every position this
        // test placed is reset here as well.
        for (int x = 0; x < 6; x++)
            for (int y = 0; y < 6; y++)
                helper.m_177245_(sky(x).m_6630_(y), Blocks.f_50016_);
        helper.m_177245_(sky(0).m_7495_(), Blocks.f_50016_);
        done(helper);
    }
}
