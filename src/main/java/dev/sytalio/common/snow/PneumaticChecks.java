/*
 * Runs the PneumaticCraft-dependent checks, building guns and compressors on a stone row high in
 * the test structure. The clear step puts the row back to air over stone and resets the global
 * SnowmakingSettings hooks. It runs before each setup and again at the end, so no test inherits
 * another's settings. Each check places blocks, fetches their block entities and ticks them once
 * directly. It then reads PneumaticCraft air through the capability on the gun's up face and fails
 * the helper on any mismatch.
 */
package dev.sytalio.common.snow;

import dev.sytalio.common.air.AirCompressorBlockEntity;
import dev.sytalio.common.air.AirCost;
import dev.sytalio.common.air.AirRegistry;

import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * The checks behind {@link PneumaticAirGameTests}, kept apart from them: this file names
 * PneumaticCraft's classes, so it is only called when PneumaticCraft is loaded.
 */
final class PneumaticChecks {

    /**
     * A height offset that puts the test row far above any other blocks in the structure.
     */
    private static final int SKY = 300;

    private PneumaticChecks() {}

    private static BlockPos at(int x) {
        return new BlockPos(x, SKY + 2, 3);
    }

    /**
     * Resetting requireAir to the config's loaded flag and clearing the power override undoes what
     * earlier checks set globally.
     */
    private static void clear(GameTestHelper helper) {
        for (int x = 0; x < 4; x++) {
            helper.m_177245_(at(x), Blocks.f_50016_);
            helper.m_177245_(at(x).m_7495_(), Blocks.f_50069_);
        }
        SnowmakingSettings.requireAir = () -> SnowmakingSettings.SPEC.isLoaded();
        SnowmakingSettings.overridePower(null);
    }

    private static IAirHandlerMachine air(SnowGunBlockEntity gun) {
        // A gun lacking the capability is an assertion error rather than a test failure message.
        return gun.getCapability(PNCCapabilities.AIR_HANDLER_MACHINE_CAPABILITY, Direction.UP)
                .orElseThrow(() -> new AssertionError("the gun shows no PneumaticCraft air handler"));
    }

    /** A gun reports PneumaticCraft air only once it has some, and uses it up making snow. */
    static void gunRunsOnPneumaticAir(GameTestHelper helper) {
        clear(helper);
        helper.m_177252_(at(0), GunRegistry.GUN.get().m_49966_());
        SnowGunBlockEntity gun = (SnowGunBlockEntity) helper.m_177347_(at(0));
        // Forcing requireAir makes the gun's tick depend on air, so a drop in air proves the air
        // was really used.
        SnowmakingSettings.requireAir = () -> true;
        IAirHandlerMachine handler = air(gun);
        // The check asks each air source whether it could supply 2; an empty gun must refuse.
        if (gun.airSources().stream().anyMatch(s -> s.available(2) > 0)) {
            helper.m_177284_("an empty gun claimed to have air");
        }
        handler.addAir(2000);
        if (gun.airSources().stream().noneMatch(s -> s.available(2) > 0)) {
            helper.m_177284_("a gun with air said it had none; pressure " + handler.getPressure());
        }
        int before = handler.getAir();
        // Water is added so the single tick has something to make snow from; without it the air
        // could stay unchanged for another reason.
        gun.water().fill(new FluidStack(Fluids.f_76193_, 100), IFluidHandler.FluidAction.EXECUTE);
        BlockState state = helper.m_177100_().m_8055_(helper.m_177449_(at(0)));
        SnowGunBlockEntity.serverTick(helper.m_177100_(), helper.m_177449_(at(0)), state, gun);
        if (handler.getAir() >= before) {
            helper.m_177284_(
                    "the gun used no PneumaticCraft air: " + before + " then " + handler.getAir());
        }
        clear(helper);
        helper.m_177245_(at(0), Blocks.f_50016_);
    }

    /**
     * Ticks a compressor with the given energy next to a gun, and returns the gun's air and the
     * compressor's energy left.
     */
    private static int[] compress(GameTestHelper helper, boolean power, int energy) {
        clear(helper);
        helper.m_177252_(at(0), AirRegistry.COMPRESSOR.get().m_49966_());
        helper.m_177252_(at(1), GunRegistry.GUN.get().m_49966_());
        // Setting the override after the clear step matters, since clear resets the override to
        // null.
        SnowmakingSettings.overridePower(() -> power);
        AirCompressorBlockEntity compressor =
                (AirCompressorBlockEntity) helper.m_177347_(at(0));
        compressor.energy().fill(energy);
        SnowGunBlockEntity gun = (SnowGunBlockEntity) helper.m_177347_(at(1));
        BlockState state = helper.m_177100_().m_8055_(helper.m_177449_(at(0)));
        AirCompressorBlockEntity.serverTick(
                helper.m_177100_(), helper.m_177449_(at(0)), state, compressor);
        // Index 0 is the gun's air after one compressor tick, and index 1 is the compressor's
        // remaining energy.
        return new int[] {air(gun).getAir(), compressor.energy().getEnergyStored()};
    }

    static void compressorFills(GameTestHelper helper) {
        int[] got = compress(helper, true, 100);
        // One tick with 100 FE should turn out 2 mL. For example, if energyFor(2) were 10, the
        // compressor would be left with 90.
        if (got[0] != 2
                || got[1] != 100 - AirCost.energyFor(2)) {
            helper.m_177284_("expected "
                    + 2
                    + " mL for "
                    + AirCost.energyFor(2)
                    + " FE, got "
                    + got[0]
                    + " mL, energy left "
                    + got[1]);
        }
        clear(helper);
        helper.m_177245_(at(0), Blocks.f_50016_);
        helper.m_177245_(at(1), Blocks.f_50016_);
    }

    /** A free power server gives nothing for no energy, and still charges once there is some. */
    static void freePowerStillCharges(GameTestHelper helper) {
        // With the override returning false and zero energy, the gun must receive no air at all.
        int[] none = compress(helper, false, 0);
        if (none[0] != 0) {
            helper.m_177284_("free power gave " + none[0] + " mL of PneumaticCraft air for no energy");
        }
        int[] paid = compress(helper, false, 100);
        // The same 2 mL result and charge as compressorFills are expected, so the false override
        // does not waive payment.
        if (paid[0] != 2
                || paid[1] != 100 - AirCost.energyFor(2)) {
            helper.m_177284_("free power did not charge for PneumaticCraft air: " + paid[0]
                    + " mL, energy left " + paid[1]);
        }
        clear(helper);
        helper.m_177245_(at(0), Blocks.f_50016_);
        helper.m_177245_(at(1), Blocks.f_50016_);
    }
}
