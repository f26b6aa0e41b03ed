/*
 * Game tests for lift power, run against a built lift from LiftGameTests and checked with its
 * check helper. Most tests switch the static LiftPower requirement on through powered, which
 * always puts the previous supplier back, so the other tests still see the default of no
 * requirement. Each test drives the line by calling tickLine itself, so a tick count is an exact
 * number of steps. Energy goes in through the bottom station's capability and is read back from it
 * to see what the lift drew.
 */
package dev.sytalio.common.lift;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for lift power: energy in, energy out. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class PowerGameTests {
    /** A lift, with the requirement switched on. The old value goes back afterwards. */
    private static void powered(GameTestHelper helper, BiConsumer<LiftGameTests.Site, LiftLine> body) {
        BooleanSupplier before = LiftPower.requirement;
        LiftPower.requirement = () -> true;
        // The finally puts the old supplier back even when a check throws, so one failing test
        // cannot leave power required for the tests after it.
        try {
            LiftGameTests.withLift(helper, site -> body.accept(site, site.built()));
        } finally {
            LiftPower.requirement = before;
        }
    }

    private static StationBlockEntity station(GameTestHelper helper, boolean bottom) {
        // The cast expects a StationBlockEntity at the site's bottom or top position and throws if
        // anything else stands there.
        return (StationBlockEntity) helper.m_177347_(bottom ? LiftGameTests.Site.BOTTOM : LiftGameTests.Site.TOP);
    }

    /** The bottom station's energy input, or null if it takes none. */
    private static IEnergyStorage input(GameTestHelper helper) {
        // orElse(null) turns an empty capability into null, which the checks read as "this station
        // takes no energy".
        return station(helper, true).getCapability(ForgeCapabilities.ENERGY).orElse(null);
    }

    private static void tick(GameTestHelper helper, LiftLine line, int ticks) {
        for (int i = 0; i < ticks; i++) {
            LiftManager.tickLine(helper.m_177100_(), line);
        }
    }

    @GameTest(m_177046_ = "lift")
    public static void powerIsOffByDefault(GameTestHelper helper) {
        // The defaults: power not required, a cost of 40 a tick, and enderio among the generator
        // mods.
        LiftGameTests.check(helper, !LiftPower.REQUIRE.get() && !LiftPower.required(),
                "required out of the box");
        LiftGameTests.check(helper, LiftPower.PER_TICK.get() == 40, "cost " + LiftPower.PER_TICK.get());
        LiftGameTests.check(helper, LiftPower.GENERATOR_MODS.get().contains("enderio"),
                "mods " + LiftPower.GENERATOR_MODS.get());
        LiftGameTests.withLift(helper, site -> {
            LiftLine line = site.built();
            // With power not required, StationBlockEntity.getCapability never hands out its input,
            // so even a linked bottom station offers no energy.
            LiftGameTests.check(helper, input(helper) == null, "takes energy though none is needed");
            line.on = true;
            tick(helper, line, 20);
            LiftGameTests.check(helper, line.clock.speed() > 0.0, "not moving");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void requiredOnlyWithAGeneratorMod(GameTestHelper helper) {
        // No generator mod, no requirement.
        LiftGameTests.check(helper, !LiftPower.decide(true, List.of("enderio", "mekanism")),
                "required with nothing to make power");
        // decide takes the switch and a mod list, and is tested directly, with no lift built.
        LiftGameTests.check(helper, LiftPower.decide(true, List.of("enderio", "minecraft")),
                "not required");
        // And it can be switched off even if there are.
        LiftGameTests.check(helper, !LiftPower.decide(false, List.of("minecraft")),
                "required though switched off");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift")
    public static void unfedLiftStallsAndResumes(GameTestHelper helper) {
        powered(helper, (site, line) -> {
            line.on = true;
            tick(helper, line, 20);
            // With nothing stored, 20 ticks leave the lift unpowered and standing still.
            LiftGameTests.check(helper, !line.powered && line.clock.speed() == 0.0, "ran on nothing");

            IEnergyStorage input = input(helper);
            // Only the first support of the line offers input, since powers() compares the
            // station's position with supports().get(0); the top station gets the default empty
            // capability.
            LiftGameTests.check(helper, input != null, "the bottom station takes no energy");
            LiftGameTests.check(helper,
                    station(helper, false).getCapability(ForgeCapabilities.ENERGY).orElse(null) == null,
                    "the top station takes energy");

            // It takes at most 1000 at once, and hands nothing out.
            LiftGameTests.check(helper, input.receiveEnergy(5000, false) == 1000,
                    "takes more than 1000 at once");
            // Four more calls of 1000 each bring the store to 5000, well below its capacity of
            // 40000.
            for (int i = 0; i < 4; i++) {
                input.receiveEnergy(1000, false);
            }
            // The input view refuses to give energy out however much is asked for.
            LiftGameTests.check(helper, !input.canExtract() && input.extractEnergy(100, false) == 0,
                    "gives energy back");

            // 5000 FE: enough to start, not enough to keep running for long.
            tick(helper, line, 60);
            LiftGameTests.check(helper, line.powered && line.clock.speed() == 0.2,
                    "speed " + line.clock.speed());
            // 5000 - 2600 = 2400 drawn over 60 ticks, which is 40 a tick, the cost checked in
            // powerIsOffByDefault.
            LiftGameTests.check(helper, input.getEnergyStored() == 2600,
                    "stored " + input.getEnergyStored());

            // Drained: the lift stops.
            tick(helper, line, 100);
            // At 40 a tick, 2600 lasts 65 ticks, so the lift runs dry within these 100.
            LiftGameTests.check(helper, !line.powered && line.clock.speed() == 0.0,
                    "still running: " + line.clock.speed());

            // Power back: it gets on.
            input.receiveEnergy(1000, false);
            // 1000 covers 25 ticks at 40, so after 10 ticks the lift should still be powered and
            // moving.
            tick(helper, line, 10);
            LiftGameTests.check(helper, line.powered && line.clock.speed() > 0.0, "did not resume");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void aLiftNotRunningDrawsNothing(GameTestHelper helper) {
        powered(helper, (site, line) -> {
            IEnergyStorage input = input(helper);
            input.receiveEnergy(1000, false);

            // Not switched on.
            tick(helper, line, 10);
            line.on = true;

            // Switched on, but held at a floor.
            line.stopped = true;
            tick(helper, line, 10);
            // The store is still at the 1000 put in, so neither an unswitched lift nor one held at
            // a floor draws anything.
            LiftGameTests.check(helper, input.getEnergyStored() == 1000,
                    "drew while still: " + input.getEnergyStored());

            // Unlinked: the stations go back to being plain blocks.
            LiftLinking.dismantle(helper.m_177100_(), line);
            // Once the station is no longer in a line, powers() is false and the capability is
            // gone.
            LiftGameTests.check(helper, input(helper) == null, "an unlinked station takes energy");
        });
    }

    @GameTest(m_177046_ = "lift")
    public static void unloadedStationKeepsItsLastState(GameTestHelper helper) {
        // With no station loaded, the last powered state is kept.
        LiftGameTests.check(helper, LiftPower.draw(null, 40, true), "lost power on unloading");
        LiftGameTests.check(helper, !LiftPower.draw(null, 40, false), "gained power on unloading");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift")
    public static void stationKeepsEnergyOnSave(GameTestHelper helper) {
        powered(helper, (site, line) -> {
            input(helper).receiveEnergy(1000, false);

            // Written out and read back, as the world does when it goes to disk.
            StationBlockEntity copy = new StationBlockEntity(site.at(LiftGameTests.Site.BOTTOM),
                    helper.m_177232_(LiftGameTests.Site.BOTTOM));
            // The copy has no level and is loaded from the original's saved tag; load reads Energy
            // back through the store's set, which clamps to between 0 and CAPACITY.
            copy.m_142466_(station(helper, true).m_187482_());

            // energy() reads the store directly, not through the capability, so the check holds
            // even though the copy belongs to no lift.
            LiftGameTests.check(helper, copy.energy().getEnergyStored() == 1000,
                    "loaded " + copy.energy().getEnergyStored());
        });
    }
}
