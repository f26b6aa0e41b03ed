package dev.sytalio.common.water;

import dev.sytalio.common.air.AirRegistry;
import dev.sytalio.common.pipe.HoseBlock;
import dev.sytalio.common.pipe.PipeRegistry;
import dev.sytalio.common.snow.GunRegistry;
import dev.sytalio.common.snow.SnowFanBlockEntity;
import dev.sytalio.common.snow.SnowmakingSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The water pump, in the world. A pump fills nothing unless it draws from
 * natural water, so most of these build the same three things: a pump, a fan
 * to be filled, and a lake to fill it from.
 *
 * Each test builds on its own row of blocks. The power requirement is forced
 * rather than left to the config, so the config does not change what is tested.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class WaterGameTests {

    /** The height of the row the current test builds on. Each test moves it up so they never meet. */
    private static int level = 160;

    /** Where the pump stands in the current row. */
    private static BlockPos pump() { return new BlockPos(1, level, 24); }

    /** Flat ground, with a margin for hoses, for the row this test stands on; power is not required. */
    private static void floor(GameTestHelper helper, int test) {
        // pump() reads this field, so every test must call floor before building anything. For
        // example, test 1 puts its row at 172 and test 11 at 292. The 12-block gap keeps rows
        // apart.
        level = 160 + 12 * test;
        // Each test puts this back to null before it succeeds. Until then, every pump ignores the
        // config.
        SnowmakingSettings.overridePower(() -> false);
        for (int x = 0; x <= 2; x++) {
            // z runs from -4 to 2 around the pump, which leaves room on one side for hoses and on
            // the other for the lake.
            for (int z = -4; z <= 2; z++) {
                helper.m_177245_(pump().m_7918_(x - 1, -1, z), Blocks.f_50069_);
            }
        }
    }

    /** A lake of natural water alongside the pump, enclosed so it cannot empty. */
    private static void lake(GameTestHelper helper) {
        // The wall comes first, then the water overwrites its middle. That leaves a 2x2 pool
        // ringed with stone.
        wall(helper, 0);
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 1; dz <= 2; dz++) {
                // Four sources in a 2x2 pool count as natural water. A single block does not, as
                // test 2 checks.
                helper.m_177245_(pump().m_7918_(dx, 0, dz), Blocks.f_49990_);
            }
        }
    }

    /** A layer of stone where the lake goes, at the given height from the pump, leaving the pump's own spot free. */
    private static void wall(GameTestHelper helper, int down) {
        for (int dx = -1; dx <= 2; dx++) {
            for (int dz = 0; dz <= 3; dz++) {
                // The pump's own spot is left free, so the pump can go there later without
                // breaking the ring.
                if (dx == 0 && dz == 0) {
                    continue;
                }
                helper.m_177245_(pump().m_7918_(dx, down, dz), Blocks.f_50069_);
            }
        }
    }

    /** A pump placed at the pump's spot, the way a player would put one down. */
    private static WaterPumpBlockEntity pumpEntity(GameTestHelper helper) {
        // Placed through the helper, so coordinates are relative to the test structure. The cast
        // fails if the block carries another entity.
        helper.m_177252_(pump(), WaterRegistry.PUMP.get().m_49966_());
        return helper.m_177347_(pump());
    }

    /** A fan placed at the given spot, the way a player would put one down. */
    private static SnowFanBlockEntity fanAt(GameTestHelper helper, BlockPos at) {
        helper.m_177252_(at, GunRegistry.FAN.get().m_49966_());
        return helper.m_177347_(at);
    }

    /** One pump tick, as the server would run it. */
    private static void run(GameTestHelper helper, WaterPumpBlockEntity pump) {
        // serverTick needs absolute coordinates, so the pump spot is converted first.
        BlockPos abs = helper.m_177449_(pump());
        // Called directly, so exactly one tick runs and nothing else ticks in between.
        WaterPumpBlockEntity.serverTick(helper.m_177100_(), abs, helper.m_177100_().m_8055_(abs), pump);
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void aPumpBesideALakeFillsAFanBesideIt(GameTestHelper helper) {
        floor(helper, 1);
        lake(helper);
        WaterPumpBlockEntity pump = pumpEntity(helper);
        SnowFanBlockEntity fan = fanAt(helper, pump().m_122012_());

        int before = fan.water().getFluidAmount();
        run(helper, pump);
        int after = fan.water().getFluidAmount();

        // One unpowered tick moves exactly 8 units, which is why the tests below also expect 8.
        if (after - before != 8) {
            helper.m_177284_("the fan went from " + before + " to " + after);
        }
        SnowmakingSettings.overridePower(null);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void aPumpBesideAOneBlockPondFillsNothing(GameTestHelper helper) {
        floor(helper, 2);
        wall(helper, 0);
        // One source block walled in by stone, with no other water touching it.
        helper.m_177245_(pump().m_122019_(), Blocks.f_49990_);
        WaterPumpBlockEntity pump = pumpEntity(helper);
        SnowFanBlockEntity fan = fanAt(helper, pump().m_122012_());

        run(helper, pump);

        if (fan.water().getFluidAmount() != 0) {
            helper.m_177284_("a lone source block is not endless, but the fan has "
                    + fan.water().getFluidAmount());
        }
        SnowmakingSettings.overridePower(null);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void aPumpWithNoWaterBesideItFillsNothing(GameTestHelper helper) {
        // With no lake, the ground under and around the pump is plain stone.
        floor(helper, 3);
        WaterPumpBlockEntity pump = pumpEntity(helper);
        SnowFanBlockEntity fan = fanAt(helper, pump().m_122012_());

        run(helper, pump);

        if (fan.water().getFluidAmount() != 0) {
            helper.m_177284_("the fan has " + fan.water().getFluidAmount());
        }
        SnowmakingSettings.overridePower(null);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void whenPowerIsRequiredAPumpNeedsItAndUsesIt(GameTestHelper helper) {
        floor(helper, 4);
        // Power is forced on here, whatever the config says.
        SnowmakingSettings.overridePower(() -> true);
        lake(helper);
        WaterPumpBlockEntity pump = pumpEntity(helper);
        SnowFanBlockEntity fan = fanAt(helper, pump().m_122012_());

        // finally clears the forced power whichever way this block is left, so later tests are not
        // run with power on.
        try {
            run(helper, pump);
            if (fan.water().getFluidAmount() != 0) {
                helper.m_177284_("a pump with no power pumped");
            }

            // 100 energy in and 90 expected afterwards means one tick of pumping costs 10 and
            // moves 8 water.
            pump.energy().fill(100);
            run(helper, pump);
            if (fan.water().getFluidAmount() != 8) {
                helper.m_177284_("a powered pump did not pump");
            }
            if (pump.energy().getEnergyStored() != 90) {
                helper.m_177284_("the pump used " + (100 - pump.energy().getEnergyStored()) + " power");
            }
        } finally {
            SnowmakingSettings.overridePower(null);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void waterHosesCarryAPumpsWaterToAFanAtTheEnd(GameTestHelper helper) {
        floor(helper, 5);
        lake(helper);
        WaterPumpBlockEntity pump = pumpEntity(helper);
        // Two hoses bridge the gap between the pump and the fan.
        helper.m_177252_(pump().m_122012_(), PipeRegistry.water());
        // The fan sits three blocks out, so water must pass through both hoses and still arrive as
        // 8 units in one tick.
        helper.m_177252_(pump().m_122013_(2), PipeRegistry.water());
        SnowFanBlockEntity fan = fanAt(helper, pump().m_122013_(3));

        int before = fan.water().getFluidAmount();
        run(helper, pump);
        int after = fan.water().getFluidAmount();

        if (after - before != 8) {
            helper.m_177284_("the fan went from " + before + " to " + after);
        }
        SnowmakingSettings.overridePower(null);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void waterHosesDoNotCarryPastTheLongestRun(GameTestHelper helper) {
        floor(helper, 6);
        lake(helper);
        WaterPumpBlockEntity pump = pumpEntity(helper);
        // Seven hoses in a row are more than one run reaches, so the fan at the eighth spot must
        // stay empty.
        int hoses = 7;
        for (int i = 1; i <= hoses; i++) {
            helper.m_177252_(pump().m_6630_(i), PipeRegistry.water());
        }
        SnowFanBlockEntity fan = fanAt(helper, pump().m_6630_(hoses + 1));

        run(helper, pump);

        if (fan.water().getFluidAmount() != 0) {
            helper.m_177284_("water went further than a hose run reaches");
        }
        SnowmakingSettings.overridePower(null);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void aWaterHoseRefusesAirAndAirHoseRefusesWater(GameTestHelper helper) {
        floor(helper, 7);
        helper.m_177252_(pump().m_122012_(), PipeRegistry.water());
        helper.m_177252_(pump().m_122013_(2), PipeRegistry.air());
        SnowFanBlockEntity fan = fanAt(helper, pump().m_122013_(3));
        // Each hose's fluid handler is filled from its east side.
        var water = helper.m_177347_(pump().m_122012_());
        // EXECUTE means a wrong accept would really move fluid. A hose with no handler on that
        // side counts as 0, the same as a refusal.
        int air = water
                .getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.EAST)
                .map(hose -> hose.fill(
                        new FluidStack(AirRegistry.AIR.get(), 100),
                        IFluidHandler.FluidAction.EXECUTE))
                .orElse(0);
        if (air != 0) {
            helper.m_177284_("a water hose took air");
        }
        var airHose = helper.m_177347_(pump().m_122013_(2));
        int liquid = airHose
                .getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.EAST)
                .map(hose -> hose.fill(
                        new FluidStack(Fluids.f_76193_, 100),
                        IFluidHandler.FluidAction.EXECUTE))
                .orElse(0);
        // The fan beyond the air hose must also stay empty, not just the fill call return 0.
        if (liquid != 0 || fan.water().getFluidAmount() != 0) {
            helper.m_177284_("an air hose passed water on");
        }
        SnowmakingSettings.overridePower(null);
        helper.m_177412_();
    }

    /** Whether a hose point has an arm toward a neighbour, read from its block state. */
    private static boolean arm(GameTestHelper helper, BlockPos at, Direction toward) {
        // Reads the water arm for that direction from the block state. The air arms are separate
        // properties.
        return helper.m_177232_(at).m_61143_(HoseBlock.WATER_SIDES.get(toward));
    }

    /** As {@link #arm}, for the air network — the two share no arm. */
    private static boolean airArm(GameTestHelper helper, BlockPos at, Direction toward) {
        return helper.m_177232_(at).m_61143_(HoseBlock.AIR_SIDES.get(toward));
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void aWaterHoseJoinsAPumpAndAFanButNotAnAirHose(GameTestHelper helper) {
        floor(helper, 8);
        BlockPos hose = pump().m_122012_();
        // The hose goes down before the pump and fan, so its arms can only come from the updates
        // those placements send.
        helper.m_177252_(hose, PipeRegistry.water());
        pumpEntity(helper);
        fanAt(helper, hose.m_122012_());
        // An air hose beside it, which the water hose must not join.
        helper.m_177252_(hose.m_122029_(), PipeRegistry.air());

        if (!arm(helper, hose, Direction.SOUTH)
                || !arm(helper, hose, Direction.NORTH)) {
            helper.m_177284_("the water hose does not reach the pump and the fan: "
                    + helper.m_177232_(hose) + " south "
                    + helper.m_177232_(hose.m_122019_()) + " north "
                    + helper.m_177232_(hose.m_122012_()));
        }
        // Stone below and an air hose to one side must not give the water hose an arm.
        if (arm(helper, hose, Direction.EAST)
                || arm(helper, hose, Direction.DOWN)) {
            helper.m_177284_("the water hose reaches an air hose or the ground");
        }
        // And the other way: the air hose must not join the water hose.
        if (airArm(helper, hose.m_122029_(), Direction.WEST)) {
            helper.m_177284_("the air hose reaches the water hose");
        }
        SnowmakingSettings.overridePower(null);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void aPumpOnTheBankDrawsFromAPondOneStepDown(GameTestHelper helper) {
        floor(helper, 9);
        // Ground one block lower beside the pump, so the pond sits one step below it.
        for (int x = 0; x <= 2; x++) {
            for (int z = 1; z <= 3; z++) {
                // The floor from floor() stays under the pump. Only the pond area is dropped one
                // block.
                helper.m_177245_(pump().m_7918_(x - 1, -2, z), Blocks.f_50069_);
            }
        }
        // The ring sits one block below the pump, so the pond's surface is level with the ground
        // under the pump.
        wall(helper, -1);
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 1; dz <= 2; dz++) {
                helper.m_177245_(pump().m_7918_(dx, -1, dz), Blocks.f_49990_);
            }
        }
        WaterPumpBlockEntity pump = pumpEntity(helper);
        SnowFanBlockEntity fan = fanAt(helper, pump().m_122012_());

        int before = fan.water().getFluidAmount();
        run(helper, pump);
        int after = fan.water().getFluidAmount();

        if (after - before != 8) {
            helper.m_177284_("a pump on the bank did not draw from the pond below it");
        }
        SnowmakingSettings.overridePower(null);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void aPumpDoesNotReachWaterTwoStepsAway(GameTestHelper helper) {
        floor(helper, 10);
        // A pond one block away from the pump, ringed with stone, so it does not touch the pump.
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 2; dz <= 3; dz++) {
                helper.m_177245_(pump().m_7918_(dx, -1, dz), Blocks.f_50069_);
            }
        }
        for (int dx = -1; dx <= 2; dx++) {
            for (int dz = 1; dz <= 4; dz++) {
                if (dx >= 0 && dx <= 1 && dz >= 2 && dz <= 3) {
                    helper.m_177245_(pump().m_7918_(dx, 0, dz), Blocks.f_49990_);
                } else {
                    helper.m_177245_(pump().m_7918_(dx, 0, dz), Blocks.f_50069_);
                }
            }
        }
        WaterPumpBlockEntity pump = pumpEntity(helper);
        SnowFanBlockEntity fan = fanAt(helper, pump().m_122012_());

        int before = fan.water().getFluidAmount();
        run(helper, pump);

        // Compared with the reading before the tick, so the test holds even if the fan did not
        // start empty.
        if (fan.water().getFluidAmount() != before) {
            helper.m_177284_("a pump drew from water that does not touch it");
        }
        SnowmakingSettings.overridePower(null);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "lift", m_177043_ = "water")
    public static void aLookAtAPumpSaysWhatIsMissing(GameTestHelper helper) {
        floor(helper, 11);
        WaterPumpBlockEntity pump = pumpEntity(helper);
        ServerLevel level = helper.m_177100_();

        // With neither water nor a target, the missing water is said first.
        if (!pump.describe(level).getString().equals(
                Component.m_237115_("message.sytalio.pump.no_water").getString())) {
            helper.m_177284_("no water was not said first");
        }
        // The screen shows a short label.
        if (!pump.status(level).getString().equals(
                Component.m_237115_("screen.sytalio.machine.pump.no_water").getString())) {
            helper.m_177284_("the screen did not say a short label");
        }
        // The lake is added with no fan yet, so water is present but nothing is there to fill.
        lake(helper);
        if (!pump.describe(level).getString().equals(
                Component.m_237115_("message.sytalio.pump.no_target").getString())) {
            helper.m_177284_("a pump with nothing touching it did not say so");
        }
        SnowFanBlockEntity fan = fanAt(helper, pump().m_122012_());
        // 500 units is enough for the pump to report the fan as full rather than as a target.
        fan.water().fill(new FluidStack(Fluids.f_76193_, 500),
                IFluidHandler.FluidAction.EXECUTE);
        if (!pump.describe(level).getString().equals(
                Component.m_237115_("message.sytalio.pump.full").getString())) {
            helper.m_177284_("a full tank was not said");
        }
        SnowmakingSettings.overridePower(null);
        helper.m_177412_();
    }
}
