package dev.sytalio.common.snow;

import dev.sytalio.common.air.PneumaticLink;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * PneumaticCraft's side of the snow guns: a gun drawing PneumaticCraft air, the compressor
 * turning FE into that air, and a free-power server still charging for it. These pass without
 * checking when PneumaticCraft is not loaded; the last one checks that no port is made then.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class PneumaticAirGameTests {

    @GameTest(m_177046_ = "lift")
    public static void aFixedGunRunsOnPneumaticAir(GameTestHelper helper) {
        // The guard keeps PneumaticChecks unloaded without PneumaticCraft. That class names
        // PneumaticCraft's types, and the JVM loads a class only at its first use.
        if (PneumaticLink.loaded()) {
            PneumaticChecks.gunRunsOnPneumaticAir(helper);
        }
        // Succeeds whether or not the checks ran, so a run without PneumaticCraft passes.
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift")
    public static void theCompressorFillsAPneumaticMachineForEnergy(GameTestHelper helper) {
        if (PneumaticLink.loaded()) {
            PneumaticChecks.compressorFills(helper);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift")
    public static void aFreePowerServerStillChargesForPneumaticAir(GameTestHelper helper) {
        if (PneumaticLink.loaded()) {
            PneumaticChecks.freePowerStillCharges(helper);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift")
    public static void withoutPneumaticCraftTheGunStillHasItsOwnAir(GameTestHelper helper) {
        // Without PneumaticCraft, port() must stay null.
        if (!PneumaticLink.loaded() && PneumaticLink.port() != null) {
            helper.m_177284_("a port was made without PneumaticCraft");
        }
        helper.m_177412_();
    }
}
