/*
 * Game tests for the dual-line hose, each building a small layout at its own height and checking
 * how water and air enter, pass through, join neighbours, get placed and drop. Each test first
 * calls ground, which sets the shared level that hose() reads, and ends with done, which clears
 * the power override ground installed and finishes the test. Fluids are pushed either through a
 * hose's fluid capability or by ticking a pump or compressor directly, and the test then reads the
 * receiving machine's tank. Joining is checked through the per-side boolean properties that line
 * reads from the block state.
 */
package dev.sytalio.common.pipe;

import dev.sytalio.common.TestPlayers;
import dev.sytalio.common.air.AirCompressorBlockEntity;
import dev.sytalio.common.air.AirRegistry;
import dev.sytalio.common.snow.GunRegistry;
import dev.sytalio.common.snow.SnowFanBlockEntity;
import dev.sytalio.common.snow.SnowGunBlockEntity;
import dev.sytalio.common.snow.SnowmakingSettings;
import dev.sytalio.common.water.WaterPumpBlockEntity;
import dev.sytalio.common.water.WaterRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Two fluids in one hose. */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class PipeGameTests {

  /**
   * Height of the current test's hose row, set only by ground as 200 + 10 * test (test 3 gives
   * 230), so each test builds at its own height.
   */
  private static int level;

  /**
   * Reads level, so it gives a stale height until ground has run for the current test.
   */
  private static BlockPos hose() {
    return new BlockPos(1, level, 24);
  }

  /**
   * The loops lay a 3 by 9 floor one block below the hose row: x offsets -1..1 and z offsets
   * -4..4, 27 blocks in all. The override installed here stays set until done passes null back.
   */
  private static void ground(GameTestHelper helper, int test) {
    level = 200 + 10 * test;
    SnowmakingSettings.overridePower(() -> false);
    for (int x = 0; x <= 2; x++) {
      for (int z = -4; z <= 4; z++) {
        helper.m_177245_(hose().m_7918_(x - 1, -1, z), Blocks.f_50069_);
      }
    }
  }

  /**
   * The override is cleared before the test is finished, so it does not outlast this test.
   */
  private static void done(GameTestHelper helper) {
    SnowmakingSettings.overridePower(null);
    helper.m_177412_();
  }

  /**
   * The water flag picks which per-side property map to read, so one call checks a single line on
   * a single side.
   */
  private static boolean line(
      GameTestHelper helper, BlockPos at, Direction side, boolean water) {
    BooleanProperty property =
        water ? HoseBlock.WATER_SIDES.get(side) : HoseBlock.AIR_SIDES.get(side);
    return helper.m_177232_(at).m_61143_(property);
  }

  /** One hose must carry both fluids, each only to what can use it. */
  @GameTest(m_177046_ = "lift", m_177043_ = "pipes")
  public static void aHoseWithBothLinesCarriesWaterToAFanAndAirToAGun(
      GameTestHelper helper) {
    // Three stacked bundles with blocks to their north and south; the fan goes on top, so fluid
    // must cross all three hoses to reach it.
    ground(helper, 1);
    helper.m_177252_(hose(), PipeRegistry.both());
    helper.m_177252_(hose().m_7494_(), PipeRegistry.both());
    helper.m_177252_(hose().m_6630_(2), PipeRegistry.both());
    helper.m_177245_(hose().m_122012_(), Blocks.f_50069_);
    helper.m_177245_(hose().m_122019_(), Blocks.f_50069_);

    BlockPos top = hose().m_6630_(3);
    helper.m_177252_(top, GunRegistry.FAN.get().m_49966_());
    SnowFanBlockEntity fan =
        helper.m_177347_(top);
    // Fills 40 water into the bottom hose through its lower face; the test passes only if all 40
    // are taken and all 40 land in the fan.
    int sent =
        helper
            .m_177347_(hose())
            .getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.DOWN)
            .map(
                h ->
                    h.fill(new FluidStack(Fluids.f_76193_, 40),
                        IFluidHandler.FluidAction.EXECUTE))
            .orElse(0);
    if (sent != 40 || fan.water().getFluidAmount() != 40) {
      helper.m_177284_("water through the bundle: sent " + sent
          + ", fan has " + fan.water().getFluidAmount());
    }

    // Swapping the top block for a gun reuses the same bundle to check the air line, with 30 as
    // the amount sent and expected.
    helper.m_177252_(top, GunRegistry.GUN.get().m_49966_());
    SnowGunBlockEntity gun =
        helper.m_177347_(top);
    int air =
        helper
            .m_177347_(hose())
            .getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.DOWN)
            .map(
                h ->
                    h.fill(new FluidStack(AirRegistry.AIR.get(), 30),
                        IFluidHandler.FluidAction.EXECUTE))
            .orElse(0);
    if (air != 30 || gun.air().getFluidAmount() != 30) {
      helper.m_177284_(
          "air through the bundle: sent " + air
              + ", gun has " + gun.air().getFluidAmount());
    }
    done(helper);
  }

  /** Each line must move only its own fluid. */
  @GameTest(m_177046_ = "lift", m_177043_ = "pipes")
  public static void aHoseWithOneLineRefusesTheOthersFluid(
      GameTestHelper helper) {
    // An air-only hose with a water-only hose to its north; each is offered the other line's fluid
    // through its east face.
    ground(helper, 2);
    helper.m_177252_(hose(), PipeRegistry.air());
    helper.m_177252_(hose().m_122012_(), PipeRegistry.water());

    BlockEntity air = helper.m_177347_(hose());
    BlockEntity water = helper.m_177347_(hose().m_122012_());
    int toAir =
        air.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.EAST)
            .map(
                h ->
                    h.fill(new FluidStack(Fluids.f_76193_, 10),
                        IFluidHandler.FluidAction.EXECUTE))
            .orElse(0);
    int toWater =
        water.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.EAST)
            .map(
                h ->
                    h.fill(new FluidStack(AirRegistry.AIR.get(), 10),
                        IFluidHandler.FluidAction.EXECUTE))
            .orElse(0);
    // Both fills must return 0: a hose with a single line accepts none of the fluid it does not
    // carry.
    if (toAir != 0 || toWater != 0) {
      helper.m_177284_(
          "a hose took the other line's fluid: " + toAir + ", " + toWater);
    }
    done(helper);
  }

  /** The two lines are separate; an air hose next to a water hose must not join them. */
  @GameTest(m_177046_ = "lift", m_177043_ = "pipes")
  public static void anAirLineAndAWaterLineDoNotJoinEachOther(
      GameTestHelper helper) {
    ground(helper, 3);
    helper.m_177252_(hose(), PipeRegistry.air());
    helper.m_177252_(hose().m_122012_(), PipeRegistry.water());
    // All six sides of both hoses are checked for both lines, including the side they share, so
    // any joined property fails the test.
    for (Direction side : Direction.values()) {
      if (line(helper, hose(), side, false)
          || line(helper, hose(), side, true)
          || line(helper, hose().m_122012_(), side, false)
          || line(helper, hose().m_122012_(), side, true)) {
        helper.m_177284_("an air hose and a water hose joined each other: " + side);
      }
    }
    done(helper);
  }

  /**
   * Each line of a bundle joins the machines it suits and never the other line, even when
   * both are next to the same hose.
   */
  @GameTest(m_177046_ = "lift", m_177043_ = "pipes")
  public static void eachLineOfABundleJoinsOnlyWhatSuitsIt(
      GameTestHelper helper) {
    // The compressor sits north and the pump south of one bundle, with the floor block below it.
    ground(helper, 4);
    helper.m_177252_(hose(), PipeRegistry.both());
    helper.m_177252_(hose().m_122012_(), AirRegistry.COMPRESSOR.get().m_49966_());
    helper.m_177252_(hose().m_122019_(), WaterRegistry.PUMP.get().m_49966_());
    // North must show the air line and not the water line; south must show the reverse.
    if (!line(helper, hose(), Direction.NORTH, false)
        || line(helper, hose(), Direction.NORTH, true)) {
      helper.m_177284_("the compressor should join the air line only");
    }
    if (!line(helper, hose(), Direction.SOUTH, true)
        || line(helper, hose(), Direction.SOUTH, false)) {
      helper.m_177284_("the pump should join the water line only");
    }
    // The floor below touches the bundle, yet neither line may join downward.
    if (line(helper, hose(), Direction.DOWN, false)
        || line(helper, hose(), Direction.DOWN, true)) {
      helper.m_177284_("a line reached the ground");
    }
    done(helper);
  }

  /**
   * Converts the relative position to an absolute one and aims at the centre of that block's top
   * face, so a placing item puts its block directly above.
   */
  private static UseOnContext useOn(
      GameTestHelper helper, Player player, BlockPos at) {
    BlockPos abs = helper.m_177449_(at);
    return new UseOnContext(
        player,
        InteractionHand.MAIN_HAND,
        new BlockHitResult(
            Vec3.m_82512_(abs),
            Direction.UP,
            abs,
            false));
  }

  /** Adding a water line to an existing air hose must leave it one hose. */
  @GameTest(m_177046_ = "lift", m_177043_ = "pipes")
  public static void usingAWaterHoseOnAnAirHoseAddsTheWaterLine(
      GameTestHelper helper) {
    // Starts with an air-only hose, then uses a stack of three water-hose items on its top face.
    ground(helper, 5);
    helper.m_177252_(hose(), PipeRegistry.air());

    ServerPlayer player = TestPlayers.join(helper);
    player.m_143403_(GameType.SURVIVAL);
    try {
      player.m_21008_(
          InteractionHand.MAIN_HAND,
          new ItemStack(PipeRegistry.WATER_ITEM.get(), 3));
      InteractionResult result = player.m_21205_().m_41661_(useOn(helper, player, hose()));
      BlockState state = helper.m_177232_(hose());
      // The use must succeed and the same block must now have both AIR and WATER set.
      if (!result.m_19077_()
          || !state.m_61143_(HoseBlock.AIR)
          || !state.m_61143_(HoseBlock.WATER)) {
        helper.m_177284_("the water line was not added: " + state + " " + result);
      }
      // Three items minus the one used up leaves 2.
      if (player.m_21205_().m_41613_() != 2) {
        helper.m_177284_("the hose item was not used up: " + player.m_21205_());
      }
      // The space above must still be air, showing that the water line was merged into the hose
      // rather than placed as a new block.
      if (!helper.m_177100_().m_8055_(helper.m_177449_(hose().m_7494_()))
          .m_60795_()) {
        helper.m_177284_("a second block was placed as well");
      }
    } finally {
      TestPlayers.leave(player);
    }
    done(helper);
  }

  /** The same line again builds the next hose along, like putting down another piece. */
  @GameTest(m_177046_ = "lift", m_177043_ = "pipes")
  public static void usingTheSameLineOnAHoseBuildsANewHoseBesideIt(
      GameTestHelper helper) {
    // Using the same line's item on the hose places a new block above it instead of merging into
    // it.
    ground(helper, 6);
    helper.m_177252_(hose(), PipeRegistry.air());

    ServerPlayer player = TestPlayers.join(helper);
    player.m_143403_(GameType.SURVIVAL);
    try {
      player.m_21008_(
          InteractionHand.MAIN_HAND,
          new ItemStack(PipeRegistry.AIR_ITEM.get(), 3));
      player.m_21205_().m_41661_(useOn(helper, player, hose()));
      BlockState above = helper.m_177232_(hose().m_7494_());
      // The new block must be a hose carrying air only, and the first hose must still have no
      // water line.
      if (!above.m_60713_(PipeRegistry.HOSE.get())
          || !above.m_61143_(HoseBlock.AIR) || above.m_61143_(HoseBlock.WATER)) {
        helper.m_177284_("no new air hose above: " + above);
      }
      if (helper.m_177232_(hose()).m_61143_(HoseBlock.WATER)) {
        helper.m_177284_("the water line appeared on the first hose");
      }
    } finally {
      TestPlayers.leave(player);
    }
    done(helper);
  }

  /** A hose item placed on the ground carries only its own line. */
  @GameTest(m_177046_ = "lift", m_177043_ = "pipes")
  public static void aPlacedWaterHoseHasOnlyAWaterLine(GameTestHelper helper) {
    // The use targets the floor block below the hose position, so the placed hose lands at hose().
    ground(helper, 7);
    ServerPlayer player = TestPlayers.join(helper);
    player.m_143403_(GameType.SURVIVAL);
    try {
      player.m_21008_(
          InteractionHand.MAIN_HAND,
          new ItemStack(PipeRegistry.WATER_ITEM.get(), 2));
      player.m_21205_().m_41661_(useOn(helper, player, hose().m_7495_()));
      BlockState placed = helper.m_177232_(hose());
      // A freshly placed water-hose item must yield AIR false and WATER true.
      if (!placed.m_60713_(PipeRegistry.HOSE.get())
          || placed.m_61143_(HoseBlock.AIR)
          || !placed.m_61143_(HoseBlock.WATER)) {
        helper.m_177284_("not a water-only hose: " + placed);
      }
    } finally {
      TestPlayers.leave(player);
    }
    done(helper);
  }

  /** Breaking a bundle returns one item per line. */
  @GameTest(m_177046_ = "lift", m_177043_ = "pipes")
  public static void breakingABundleDropsAnItemForEachLine(
      GameTestHelper helper) {
    ground(helper, 8);
    // Drops are computed from the state, level, absolute position and block entity; a bundle must
    // give exactly two stacks, one air item and one water item.
    helper.m_177252_(hose(), PipeRegistry.both());
    List<ItemStack> drops =
        Block.m_49869_(
            helper.m_177232_(hose()),
            helper.m_177100_(),
            helper.m_177449_(hose()),
            helper.m_177347_(hose()));
    boolean air = drops.stream().anyMatch(s -> s.m_150930_(PipeRegistry.AIR_ITEM.get()));
    boolean water =
        drops.stream().anyMatch(s -> s.m_150930_(PipeRegistry.WATER_ITEM.get()));
    if (!air || !water || drops.size() != 2) {
      helper.m_177284_("drops were " + drops);
    }
    // Overwriting the bundle with a water-only state checks the single-line case, which must drop
    // exactly one water item.
    helper.m_177252_(hose(), PipeRegistry.water());
    List<ItemStack> one =
        Block.m_49869_(
            helper.m_177232_(hose()),
            helper.m_177100_(),
            helper.m_177449_(hose()),
            helper.m_177347_(hose()));
    if (one.size() != 1 || !one.get(0).m_150930_(PipeRegistry.WATER_ITEM.get())) {
      helper.m_177284_("a water-only hose dropped " + one);
    }
    done(helper);
  }

  /**
   * The real arrangement: one bundle carrying the pump's water and the compressor's air at
   * once, with the fan taking only water.
   */
  @GameTest(m_177046_ = "lift", m_177043_ = "pipes")
  public static void aPumpAndACompressorFeedOneBundleToTheirOwnMachines(
      GameTestHelper helper) {
    // Layout: a floor two blocks down at x -1..3 and z -1..4 (30 blocks), with a rim one block
    // down where x is -1 or 3 or z is 4.
    ground(helper, 9);
    // A floor with a rim around it to hold the pump's pool.
    for (int x = -1; x <= 3; x++) {
      for (int z = -1; z <= 4; z++) {
        helper.m_177245_(hose().m_7918_(x, -2, z), Blocks.f_50069_);
        if (x == -1 || x == 3 || z == 4) {
          helper.m_177245_(hose().m_7918_(x, -1, z), Blocks.f_50069_);
        }
      }
    }
    // Two bundles at the hose row and one above, with the pump below them and the fan on top, so
    // the pump's water crosses both bundles.
    for (int y = 0; y <= 1; y++) {
      helper.m_177252_(hose().m_6630_(y), PipeRegistry.both());
    }
    helper.m_177252_(hose().m_7495_(), WaterRegistry.PUMP.get().m_49966_());
    helper.m_177252_(hose().m_6630_(2), GunRegistry.FAN.get().m_49966_());
    // Water for the pump to draw from.
    for (int dz = 1; dz <= 2; dz++) {
      for (int dx = 0; dx <= 1; dx++) {
        helper.m_177245_(hose().m_7918_(dx, -1, dz), Blocks.f_49990_);
      }
    }
    // The compressor goes south of the lower bundle, above the pool.
    helper.m_177252_(
        hose().m_122019_(), AirRegistry.COMPRESSOR.get().m_49966_());

    WaterPumpBlockEntity pump =
        helper.m_177347_(hose().m_7495_());
    SnowFanBlockEntity fan =
        helper.m_177347_(hose().m_6630_(2));
    AirCompressorBlockEntity compressor =
        helper.m_177347_(hose().m_122019_());

    // Taking the fan's level first lets the check measure only what a single pump tick adds.
    int before = fan.water().getFluidAmount();
    BlockPos abs = helper.m_177449_(hose().m_7495_());
    // The pump is ticked directly once; the fan must gain exactly 8.
    WaterPumpBlockEntity.serverTick(
        helper.m_177100_(), abs, helper.m_177100_().m_8055_(abs), pump);
    if (fan.water().getFluidAmount() - before != 8) {
      helper.m_177284_("the pump's water did not reach the fan through the bundle");
    }

    // The compressor's tank is filled by hand with 20 air and ticked once, so the air enters the
    // bundle in the same layout.
    compressor.tank().fill(
        new FluidStack(AirRegistry.AIR.get(), 20),
        IFluidHandler.FluidAction.EXECUTE);
    BlockPos cabs = helper.m_177449_(hose().m_122019_());
    AirCompressorBlockEntity.serverTick(
        helper.m_177100_(), cabs, helper.m_177100_().m_8055_(cabs), compressor);
    // The compressor's air must not end up in the fan's water.
    if (fan.water().getFluidAmount() - before != 8) {
      helper.m_177284_("air spilled into the fan's water");
    }
    done(helper);
  }
}
