package dev.sytalio.common.snow;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Snowmaking behaving well when it has nothing, or little, to spend: a fan gun is ticked on the
 * game-test server with the weather, the budget and the power rule overridden.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SnowmakingFixesGameTests {

    /** The floor is laid out high and empty, clear of whatever the template holds. */
    private static final int SKY = 300;

    private static BlockPos at() { return new BlockPos(1, SKY + 2, 24); }

    /**
     * The hooks set here are static and shared by every test, so done must put them back.
     */
    private static SnowFanBlockEntity fan(GameTestHelper helper, boolean cold, int budget) {
        helper.m_177245_(at().m_7495_(), Blocks.f_50069_);
        helper.m_177252_(at(), GunRegistry.FAN.get().m_49966_());
        // Power is required so that an untouched energy store shows the gun did not run.
        SnowmakingSettings.requirePower = () -> true;
        Snowmaking.cold = (level, x, z) -> cold;
        Snowmaking.anywhere = () -> false;
        Snowmaking.budget = budget;
        SnowFanBlockEntity fan = helper.m_177347_(at());
        fan.water().fill(new FluidStack(Fluids.f_76193_, 200), IFluidHandler.FluidAction.EXECUTE);
        fan.energy().fill(1000);
        return fan;
    }

    private static void run(GameTestHelper helper, SnowFanBlockEntity fan) {
        SnowFanBlockEntity.serverTick(helper.m_177100_(), helper.m_177449_(at()), helper.m_177100_().m_8055_(helper.m_177449_(at())), fan);
    }

    /**
     * Without this the forced weather and budget would carry into later tests.
     */
    private static void done(GameTestHelper helper) {
        Snowmaking.cold = Storms::snowsAt;
        Snowmaking.anywhere = SnowmakingSettings.configured();
        Snowmaking.budget = SnowmakingSettings.MAX_USUAL;
        SnowmakingSettings.requirePower = () -> SnowmakingSettings.SPEC.isLoaded();
        helper.m_177245_(at(), Blocks.f_50016_);
        helper.m_177412_();
    }

    /**
     * A gun in a place it cannot snow should keep its supplies: no water or energy used, and not
     * working.
     */
    @GameTest(m_177046_ = "lift")
    public static void aGunInAWarmPlaceKeepsItsSupplies(GameTestHelper helper) {
        SnowFanBlockEntity fan = fan(helper, false, 100);

        run(helper, fan);

        if (fan.water().getFluidAmount() != 200 || fan.energy().getEnergyStored() != 1000 || fan.working())
            helper.m_177284_("a warm gun used water " + fan.water().getFluidAmount()
                + ", energy " + fan.energy().getEnergyStored() + ", working " + fan.working());

        done(helper);
    }

    /**
     * Neither may a gun the budget has no room for this tick use any of its supplies.
     */
    @GameTest(m_177046_ = "lift")
    public static void aGunTheBudgetHasNoRoomForKeepsItsSupplies(GameTestHelper helper) {
        SnowFanBlockEntity fan = fan(helper, true, 0);

        run(helper, fan);

        if (fan.water().getFluidAmount() != 200 || fan.energy().getEnergyStored() != 1000 || fan.working())
            helper.m_177284_("a starved gun used water " + fan.water().getFluidAmount()
                + ", energy " + fan.energy().getEnergyStored() + ", working " + fan.working());

        done(helper);
    }

    /**
     * A gun fed in lumps - 200 mB every 100 ticks rather than a steady flow - should keep working
     * between the lumps instead of switching off until the next one arrives.
     */
    @GameTest(m_177046_ = "lift")
    public static void aGunFedInLumpsDoesNotBlink(GameTestHelper helper) {
        SnowFanBlockEntity fan = fan(helper, true, 100_000);
        // With power not needed, only water decides whether the gun works.
        SnowmakingSettings.requirePower = () -> false;
        // This drains more than the 200 mB fan() put in, so the tank starts empty and all the
        // water comes from the lumps.
        fan.water().drain(1000, IFluidHandler.FluidAction.EXECUTE);

        int off = 0, used = 0, given = 0;
        for (int tick = 0; tick < 3_000; tick++) {
            // The budget is refilled every tick, since laying snow uses it up.
            Snowmaking.budget = 100_000;
            // The amount the tank accepted is counted, not 200, so a full tank does not inflate
            // what was given.
            if (tick % 100 == 0) given += fan.water().fill(new FluidStack(Fluids.f_76193_, 200), IFluidHandler.FluidAction.EXECUTE);
            int before = fan.water().getFluidAmount();
            run(helper, fan);
            used += before - fan.water().getFluidAmount();
            // The first 1000 ticks are left out so that filling up at the start is not counted as
            // blinking.
            if (tick > 1_000 && !fan.working()) off++;
        }

        // After the first 1000 ticks the gun should be off for hardly any of the rest.
        if (off > 30)
            helper.m_177284_("a gun fed in lumps was off for " + off + " of 2000 ticks");
        // The gun should also have used most of the water it was given.
        if (used < given * 0.8)
            helper.m_177284_("only " + used + " of " + given + " mB was used");

        done(helper);
    }
}
