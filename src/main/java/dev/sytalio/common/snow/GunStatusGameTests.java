package dev.sytalio.common.snow;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The answer a gun gives when somebody looks at it: {@link AbstractGunBlockEntity#problems} and the message built from it.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class GunStatusGameTests {
	/** The height the tests work at. */
	private static final int SKY = 300;

	private static BlockPos at() {
		// Every test uses this same spot. done clears the gun so the next test starts empty.
		return new BlockPos(1, SKY + 2, 20);
	}

	/**
	 * Place a gun, dry, with each of its conditions set as given. They stay set until {@link #done}.
	 *
	 * @param cold whether it is cold enough for snow
	 */
	private static AbstractGunBlockEntity place(GameTestHelper helper, boolean fan, boolean power, boolean air, boolean cold) {
		// Stone under the gun, so it stands on solid ground.
		helper.m_177245_(at().m_7495_(), Blocks.f_50069_);
		helper.m_177252_(at(), (fan ? GunRegistry.FAN : GunRegistry.GUN).get().m_49966_());
		// These replace static settings for the whole game, and they stay replaced until done puts
		// them back.
		SnowmakingSettings.requirePower = () -> power;
		SnowmakingSettings.requireAir = () -> air;
		// Cold is the same everywhere, whatever the position.
		Snowmaking.cold = (level, x, z) -> cold;
		// Not allowed anywhere, so warmth still counts.
		Snowmaking.anywhere = () -> false;
		return (AbstractGunBlockEntity) helper.m_177347_(at());
	}

	/** Put the settings back and clear the gun. */
	private static void done(GameTestHelper helper) {
		// The defaults: real weather, the configured setting, and power and air required once the
		// config is loaded.
		Snowmaking.cold = Storms::snowsAt;
		Snowmaking.anywhere = SnowmakingSettings.configured();
		SnowmakingSettings.requirePower = () -> SnowmakingSettings.SPEC.isLoaded();
		SnowmakingSettings.requireAir = () -> SnowmakingSettings.SPEC.isLoaded();
		helper.m_177245_(at(), Blocks.f_50016_);
		helper.m_177412_();
	}

	private static void expect(GameTestHelper helper, AbstractGunBlockEntity gun, List<String> wanted) {
		List<String> got = gun.problems(helper.m_177100_());
		// Lists compare in order, so the problems must come as water, then power or air, then
		// warm.
		if (!got.equals(wanted)) {
			helper.m_177284_("expected " + wanted + " but a look says " + got);
		}
	}

	@GameTest(m_177046_ = "lift")
	public static void aLookShowsWhatAFanIsMissing(GameTestHelper helper) {
		AbstractGunBlockEntity fan = place(helper, true, true, false, true);
		expect(helper, fan, List.of("water", "power"));

		// The answer narrows as the fan is stocked up.
		((SnowFanBlockEntity) fan).water().fill(new FluidStack(Fluids.f_76193_, 100), IFluidHandler.FluidAction.EXECUTE);
		expect(helper, fan, List.of("power"));
		((SnowFanBlockEntity) fan).energy().fill(1000);
		expect(helper, fan, List.of());

		done(helper);
	}

	@GameTest(m_177046_ = "lift")
	public static void aFanWithFreePowerOnlyNeedsWater(GameTestHelper helper) {
		// Power is not required, so an empty bank is not reported.
		AbstractGunBlockEntity fan = place(helper, true, false, false, true);
		expect(helper, fan, List.of("water"));

		done(helper);
	}

	@GameTest(m_177046_ = "lift")
	public static void aLookShowsWhatAFixedGunIsMissing(GameTestHelper helper) {
		AbstractGunBlockEntity gun = place(helper, false, false, true, true);
		expect(helper, gun, List.of("water", "air"));

		((SnowGunBlockEntity) gun).water().fill(new FluidStack(Fluids.f_76193_, 100), IFluidHandler.FluidAction.EXECUTE);
		expect(helper, gun, List.of("air"));

		done(helper);
	}

	@GameTest(m_177046_ = "lift")
	public static void aFixedGunWithFreeAirOnlyNeedsWater(GameTestHelper helper) {
		AbstractGunBlockEntity gun = place(helper, false, false, false, true);
		expect(helper, gun, List.of("water"));

		done(helper);
	}

	@GameTest(m_177046_ = "lift")
	public static void aLookSaysWhenItIsTooWarm(GameTestHelper helper) {
		AbstractGunBlockEntity fan = place(helper, true, false, false, false);
		expect(helper, fan, List.of("water", "warm"));

		// Snowmaking allowed anywhere, so warmth no longer matters.
		Snowmaking.anywhere = () -> true;
		expect(helper, fan, List.of("water"));

		done(helper);
	}

	@GameTest(m_177046_ = "lift")
	public static void theLookIsAMessageNamingEachMissingThing(GameTestHelper helper) {
		AbstractGunBlockEntity fan = place(helper, true, true, false, false);
		String text = fan.describe(helper.m_177100_()).getString();
		for (String key : List.of(
				"message.sytalio.gun.water",
				"message.sytalio.gun.power",
				"message.sytalio.gun.warm")) {
			// The key's own translation is compared, so the test does not depend on the wording.
			if (!text.contains(Component.m_237115_(key).getString())) {
				helper.m_177284_("the message does not name " + key + ": " + text);
			}
		}

		done(helper);
	}
}
