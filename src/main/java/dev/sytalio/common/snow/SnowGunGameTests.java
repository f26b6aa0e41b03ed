/*
 * Game tests that drive one snow gun by hand. setUp clears a 30 by 15 field high above the
 * template, lays a two-block floor, overrides the static snowmaking hooks and places the gun
 * facing east. tick refills both tanks to fixed amounts and runs the gun's server tick directly,
 * and laid totals the eighths of snow on the layer just above the floor. Each test ends in
 * tearDown, which puts the shared hooks back to their usual sources and empties the field, since
 * the hooks are static and would otherwise carry into later tests.
 */
package dev.sytalio.common.snow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** A snow gun fixed on a stone floor facing east, in a field built high above the template. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SnowGunGameTests
{
	/**
	 * Coordinates are relative: the field runs x 0 to 29 and z 0 to 14, and the gun stands at x 2
	 * on z 7, the middle row, so a shot east has 27 blocks of field ahead and 7 rows either side.
	 */
	private static final int SKY = 300, LONG = 30, WIDE = 15, GUN_X = 2, GUN_Z = 7;

	/**
	 * Only y is shifted by SKY, so sky(2, 2, 7) is (2, 302, 7), while x and z stay relative to the
	 * template.
	 */
	private static BlockPos sky(int x, int y, int z) { return new BlockPos(x, SKY + y, z); }

	private static void check(GameTestHelper helper, boolean ok, String message)
	{
		// The message goes to the helper only when the condition fails; a passing check does
		// nothing.
		if (!ok) helper.m_177284_(message);
	}

	private static SnowGunBlockEntity setUp(GameTestHelper helper, boolean requireAir)
	{
		for (int y = 6; y >= 2; y--)
			for (int x = 0; x < LONG; x++)
				for (int z = 0; z < WIDE; z++)
					helper.m_177245_(sky(x, y, z), Blocks.f_50016_);

		for (int x = 0; x < LONG; x++)
		{
			for (int z = 0; z < WIDE; z++)
			{
				helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
				helper.m_177245_(sky(x, 1, z), Blocks.f_50069_);
			}
		}

		// These four hooks are static and shared with the rest of the mod. Here every column
		// counts as cold, the budget is 100,000, whether air is required is the test's choice, and
		// the air tank accepts only the fluid that tick fills it with.
		Snowmaking.cold = (level, x, z) -> true;
		Snowmaking.budget = 100_000;
		SnowmakingSettings.requireAir = () -> requireAir;
		GunAir.accepts = fluid -> fluid.getFluid() == Fluids.f_76195_;

		// The gun stands on y 2, the first layer above the floor, which is the layer laid counts.
		helper.m_177252_(sky(GUN_X, 2, GUN_Z),
			GunRegistry.GUN.get().m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.EAST));
		return (SnowGunBlockEntity) helper.m_177347_(sky(GUN_X, 2, GUN_Z));
	}

	private static void tearDown(GameTestHelper helper)
	{
		// Each hook set in setUp is restored here; requireAir goes back to following whether the
		// settings spec is loaded.
		Snowmaking.cold = Storms::snowsAt;
		Snowmaking.budget = SnowmakingSettings.MAX_USUAL;
		SnowmakingSettings.requireAir = () -> SnowmakingSettings.SPEC.isLoaded();
		GunAir.accepts = GunAir.registered();
		// The clearing goes down to y 0, taking the floor too, so the next setUp starts from an
		// empty field.
		for (int y = 6; y >= 0; y--)
			for (int x = 0; x < LONG; x++)
				for (int z = 0; z < WIDE; z++)
					helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
		helper.m_177412_();
	}

	private static void tick(GameTestHelper helper, SnowGunBlockEntity gun, int times, int water, int air)
	{
		// The block state is read once, before the loop, and the same state is passed to every
		// tick.
		BlockPos at = helper.m_177449_(sky(GUN_X, 2, GUN_Z));
		BlockState state = helper.m_177100_().m_8055_(at);
		for (int i = 0; i < times; i++)
		{
			// Both tanks are reset before every tick, so use never runs them dry and each tick
			// sees exactly water and air; an amount of 0 gives an empty stack.
			gun.water().setFluid(water > 0 ? new FluidStack(Fluids.f_76193_, water) : FluidStack.EMPTY);
			gun.air().setFluid(air > 0 ? new FluidStack(Fluids.f_76195_, air) : FluidStack.EMPTY);
			SnowGunBlockEntity.serverTick(helper.m_177100_(), at, state, gun);
		}
	}

	private static int laid(GameTestHelper helper)
	{
		int n = 0;
		for (int x = 0; x < LONG; x++)
			for (int z = 0; z < WIDE; z++)
				n += SnowStacks.eighths(helper.m_177232_(sky(x, 2, z)));
		return n;
	}

	@GameTest(m_177046_ = "lift")
	public static void aFixedGunNeedsWaterAndAirWhenAirIsRequired(GameTestHelper helper)
	{
		SnowGunBlockEntity gun = setUp(helper, true);

		// laid is cumulative over the three runs, so the last check can pass through the final 30
		// ticks only because the first two checks required zero.
		tick(helper, gun, 30, 2, 0);
		check(helper, laid(helper) == 0, "laid " + laid(helper) + " with no air");
		tick(helper, gun, 30, 0, 2);
		check(helper, laid(helper) == 0, "laid " + laid(helper) + " with no water");
		tick(helper, gun, 30, 2, 2);
		check(helper, laid(helper) > 0, "laid nothing with both");

		tearDown(helper);
	}

	@GameTest(m_177046_ = "lift")
	public static void withRequireAirOffAFixedGunNeedsOnlyWater(GameTestHelper helper)
	{
		SnowGunBlockEntity gun = setUp(helper, false);
		tick(helper, gun, 30, 2, 0);
		check(helper, laid(helper) > 0, "no snow on water alone");
		tearDown(helper);
	}

	@GameTest(m_177046_ = "lift")
	public static void aFixedGunReachesFartherThanAFanButMoreNarrowly(GameTestHelper helper)
	{
		SnowGunBlockEntity gun = setUp(helper, false);
		tick(helper, gun, 80, 2, 0);

		// Reaches 22 blocks out along its line.
		check(helper, SnowWorld.isSnow(helper.m_177232_(sky(24, 2, GUN_Z))), "no snow 22 blocks out");
		// Narrow: nothing three blocks off the line.
		check(helper, !SnowWorld.isSnow(helper.m_177232_(sky(12, 2, GUN_Z + 3))), "snow 3 off the line");
		// Nothing past its reach.
		check(helper, !SnowWorld.isSnow(helper.m_177232_(sky(25, 2, GUN_Z))), "snow beyond 22");

		tearDown(helper);
	}

	@GameTest(m_177046_ = "lift")
	public static void aGunLosesPowerInProportionAsTheAirRunsLow(GameTestHelper helper)
	{
		SnowGunBlockEntity full = setUp(helper, true);
		tick(helper, full, 40, 2, 2);
		int all = laid(helper);
		// The field is emptied between the two runs, so the second total counts only the half-air
		// gun's snow.
		tearDown(helper);

		SnowGunBlockEntity half = setUp(helper, true);
		tick(helper, half, 40, 2, 1);
		int some = laid(helper);

		// The half-air total, doubled, must lie within 6 eighths of the full one. With all 40 and
		// some 18 the gap is |36 - 40| = 4, a pass; with some 16 it is 8, a failure.
		check(helper, all > 0 && Math.abs(some * 2 - all) <= 6,
			"half the air laid " + some + " against " + all);

		tearDown(helper);
	}

	@GameTest(m_177046_ = "lift")
	public static void aGunOnlyTakesWaterAndAirInTheirTanks(GameTestHelper helper)
	{
		SnowGunBlockEntity gun = setUp(helper, true);
		// fill returns the amount it accepted, so 0 means the tank refused the other fluid
		// entirely.
		check(helper, gun.water().fill(new FluidStack(Fluids.f_76195_, 10), IFluidHandler.FluidAction.EXECUTE) == 0,
			"lava went in the water tank");
		check(helper, gun.air().fill(new FluidStack(Fluids.f_76193_, 10), IFluidHandler.FluidAction.EXECUTE) == 0,
			"water went in the air tank");
		tearDown(helper);
	}
}
