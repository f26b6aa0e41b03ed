package dev.sytalio.common.snow;

import dev.sytalio.common.SkiMovement;
import dev.sytalio.common.TestPlayers;
import dev.sytalio.common.sign.SignRegistry;
import dev.sytalio.snow.Side;
import dev.sytalio.snow.SnowShape;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Proves the snow runs in the real game: that a pig walks up a slope of it, that an
 * item dropped on it comes to rest on the surface, and that a block placed on top of it
 * stops it rising.
 */
@GameTestHolder("sytalio")
@PrefixGameTestTemplate(false)
public final class SnowGameTests {

  /** Fails with {@code message} unless {@code ok}. */
  private static void check(GameTestHelper helper, boolean ok, String message) {
    if (!ok) {
      helper.m_177284_(message);
    }
  }

  /**
   * Builds a slope relative to the test's origin, three wide: stone rising one block a
   * step from z=1 to z=5, with half a block of sloped snow on each step.
   */
  private static void steps(GameTestHelper helper) {
    for (int z = 1; z <= 5; z++) {
      for (int x = 1; x <= 3; x++) {
        for (int y = 1; y <= z; y++) {
          helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
        }
        helper.m_177252_(new BlockPos(x, z + 1, z), SlopeSnowBlock.of(4, 0, false));
      }
    }
  }

  /** The collision shape of the block the test can see at {@code relative}. */
  private static VoxelShape collision(GameTestHelper helper, BlockPos relative) {
    BlockPos pos = helper.m_177449_(relative);
    return helper.m_177100_().m_8055_(pos).m_60812_(helper.m_177100_(), pos);
  }

  /** The height of the snow surface at the centre of the block. */
  private static double surfaceAtCentre(GameTestHelper helper, BlockPos relative) {
    BlockPos pos = helper.m_177449_(relative);
    return SnowWorld.surfaceAt(
        helper.m_177100_(), pos, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
  }

  /** Sloped snow on a step takes its shape and surface from the steps around it. */
  @GameTest(m_177046_ = "run")
  public static void slopedSnowFollowsItsNeighbours(GameTestHelper helper) {
    steps(helper);
    // The snow on the second step, between the first and the third.
    BlockPos snow = new BlockPos(2, 3, 2);
    VoxelShape shape = collision(helper, snow);
    check(
        helper,
        Math.abs(shape.m_83297_(Direction.Axis.Y) - 0.875) < 1.0E-6,
        "top " + shape.m_83297_(Direction.Axis.Y));
    check(
        helper,
        Math.abs(shape.m_83288_(Direction.Axis.Y)) < 1.0E-6,
        "bottom " + shape.m_83288_(Direction.Axis.Y));

    double surface = surfaceAtCentre(helper, snow);
    // Four eighths put the surface at the block's centre half a block up, here level with the
    // midpoint of the neighbours either side.
    check(
        helper,
        Math.abs(surface - (helper.m_177449_(snow).m_123342_() + 0.5)) < 1.0E-6,
        "surface " + surface);

    helper.m_177412_();
  }

  /** A player moving up the slope climbs the sloped snow without jumping. */
  @GameTest(m_177046_ = "run")
  public static void walkingUpSlopedSnowNeedsNoJump(GameTestHelper helper) {
    steps(helper);
    ServerPlayer player = TestPlayers.join(helper);
    try {
      // Start above the lowest step and let the player settle onto it.
      Vec3 at = helper.m_177227_(new Vec3(2.5, 3, 1.5));
      player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
      // Ten downward moves of 0.2 drop the player up to two blocks onto the lowest step's snow.
      for (int i = 0; i < 10; i++) {
        player.m_6478_(MoverType.SELF, new Vec3(0, -0.2, 0));
      }
      double start = player.m_20186_();
      // Forty moves of 0.1 along z carry the player four blocks, from z=1.5 to z=5.5. The small
      // downward push keeps it pressed to the surface. The moves contain no upward part, so any
      // rise comes from stepping up the slope.
      for (int i = 0; i < 40; i++) {
        player.m_6478_(MoverType.SELF, new Vec3(0, -0.08, 0.1));
      }
      // The surface climbs four blocks over that run, and at least three are required.
      check(helper, player.m_20186_() - start >= 3, "rose " + (player.m_20186_() - start));
    } finally {
      // The joined player leaves even when the moves throw.
      TestPlayers.leave(player);
    }
    helper.m_177412_();
  }

  /** An item dropped mid-air on the slope comes to rest on the surface beneath it. */
  @GameTest(m_177046_ = "run")
  public static void droppedItemsRestOnTheSurface(GameTestHelper helper) {
    steps(helper);
    Vec3 over = helper.m_177227_(new Vec3(2.5, 5, 2.5));
    ItemEntity item =
        new ItemEntity(
            helper.m_177100_(),
            over.f_82479_,
            over.f_82480_,
            over.f_82481_,
            new ItemStack(Items.f_42398_));
    // Zero motion makes the item fall straight down onto the snow at (2,3,2) rather than drift off
    // it.
    item.m_20256_(Vec3.f_82478_);
    helper.m_177100_().m_7967_(item);

    helper.m_177306_(40L, () -> {
      BlockPos snow = helper.m_177449_(new BlockPos(2, 3, 2));
      // The surface is read where the item ended up, not at the block centre.
      double surface = SnowWorld.surfaceAt(helper.m_177100_(), snow, item.m_20185_(), item.m_20189_());
      check(helper, item.m_20096_(), "item still falling at " + item.m_20186_());
      check(
          helper,
          Math.abs(item.m_20186_() - surface) <= 0.25,
          "item at " + item.m_20186_() + ", snow " + surface);
      item.m_146870_();
      helper.m_177412_();
    });
  }

  /** Snow with a block resting on it does not rise into that block. */
  @GameTest(m_177046_ = "run")
  public static void aBlockRestingOnSnowStopsItRising(GameTestHelper helper) {
    steps(helper);
    // A block directly above the snow at (2,3,2), on its second step.
    helper.m_177245_(new BlockPos(2, 4, 2), Blocks.f_50069_);
    BlockPos snow = new BlockPos(2, 3, 2);
    double top = collision(helper, snow).m_83297_(Direction.Axis.Y);
    check(helper, top <= 1.0, "collision rises to " + top);

    BlockPos pos = helper.m_177449_(snow);
    SnowShape shape = SnowWorld.cell(helper.m_177100_(), pos).shape();
    // All four corners and the centre must stay at or below the block resting on the snow.
    for (double height : new double[] {
      shape.nw(), shape.ne(), shape.sw(), shape.se(), shape.center()
    }) {
      check(
          helper,
          height <= pos.m_123342_() + 1 + 1e-9,
          "surface rises into the block: " + (height - pos.m_123342_()));
    }
    helper.m_177412_();
  }

  /** Asking sloped snow for its shape from a thread other than the server's gets an answer without waiting. */
  @GameTest(m_177046_ = "run")
  public static void shapeAsksFromOtherThreadsDoNotWait(GameTestHelper helper) {
    steps(helper);
    BlockPos pos = helper.m_177449_(new BlockPos(2, 3, 2));
    BlockState state = helper.m_177100_().m_8055_(pos);
    try {
      VoxelShape shape =
          CompletableFuture.supplyAsync(() -> state.m_60808_(helper.m_177100_(), pos))
              .get(2, TimeUnit.SECONDS);
      // Expects half a block, the height of four eighths alone, where
      // slopedSnowFollowsItsNeighbours expects 0.875 of the collision shape for the same block.
      // The two-second bound turns waiting into a failure rather than a hang.
      check(helper, Math.abs(shape.m_83297_(Direction.Axis.Y) - 0.5) < 1.0E-6,
          "top " + shape.m_83297_(Direction.Axis.Y));
    } catch (Exception e) {
      helper.m_177284_("no answer off the server thread: " + e);
    }
    helper.m_177412_();
  }

  /** Removing the block a stack of snow stands on removes the whole stack. */
  @GameTest(m_177046_ = "run")
  public static void removingWhatHoldsSnowUpRemovesTheStack(GameTestHelper helper) {
    BlockPos base = new BlockPos(1, 1, 1);
    helper.m_177245_(base, Blocks.f_50069_);
    // Two full blocks and a half block stacked on the base. After the base goes, all three must be
    // gone, not only the lowest.
    helper.m_177252_(base.m_6630_(1), SlopeSnowBlock.of(8, 0, false));
    helper.m_177252_(base.m_6630_(2), SlopeSnowBlock.of(8, 0, false));
    helper.m_177252_(base.m_6630_(3), SlopeSnowBlock.of(4, 0, false));

    helper.m_177245_(base, Blocks.f_50016_);

    for (int i = 1; i <= 3; i++) {
      check(
          helper,
          helper.m_177232_(base.m_6630_(i)).m_60795_(),
          "snow left floating " + i + " up");
    }
    helper.m_177412_();
  }

  /**
   * Builds a stone floor and lays columns of snow on it in a 3x3 grid, of the given
   * depths in eighths of a block: full blocks underneath, the rest on top.
   */
  private static void columns(GameTestHelper helper, int... eighths) {
    // The floor runs one block past the grid on every side, so outer columns have floor beside
    // them.
    for (int x = 0; x <= 4; x++) {
      for (int z = 0; z <= 4; z++) {
        helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
      }
    }
    // Entry i goes to x = 1 + i % 3 and z = 1 + i / 3. For example, 19 eighths at i=4 become 8, 8
    // and 3 at the centre, at y=2 to 4. A depth of 0 leaves bare floor.
    for (int i = 0; i < eighths.length; i++) {
      int left = eighths[i];
      int y = 2;
      for (; left > 0; left -= 8) {
        helper.m_177252_(
            new BlockPos(1 + i % 3, y, 1 + i / 3), SlopeSnowBlock.of(Math.min(8, left), 0, false));
        y++;
      }
    }
  }

  /**
   * Fails wherever a snow block's side reaches a height that the snow beside it does not
   * cover, leaving a gap between them.
   */
  private static void noGaps(GameTestHelper helper) {
    ServerLevel level = helper.m_177100_();
    // The heights run from y=2 to 8, enough for 27 eighths, which reach y=5.
    for (BlockPos at : BlockPos.m_121940_(new BlockPos(1, 2, 1), new BlockPos(3, 8, 3))) {
      BlockPos pos = helper.m_177449_(at);
      if (!SnowWorld.isSnow(level.m_8055_(pos))) {
        continue;
      }
      SnowWorld.Cell cell = SnowWorld.cell(level, pos);
      for (Side side : Side.values()) {
        // A null entry means nothing beside on that side claims a height, so there is nothing to
        // match.
        double[] claimed = cell.neighbours().get(side);
        if (claimed == null) {
          continue;
        }
        double[] mine = cell.shape().edge(side);
        // The neighbour's edge that faces back toward this block.
        Side back =
            side == Side.NORTH ? Side.SOUTH
                : side == Side.SOUTH ? Side.NORTH
                    : side == Side.EAST ? Side.WEST : Side.EAST;
        // Ends 0 and 1 are the two corners of the edge, and each is matched against the same
        // corner of the neighbour's facing edge.
        for (int end = 0; end < 2; end++) {
          double upTo = Math.min(claimed[end], mine[end]);
          // A block that is not the top of its column answers only up to its own top; any height
          // above that belongs to the block above it.
          if (!cell.top()) {
            upTo = Math.min(upTo, pos.m_123342_() + 1);
          }
          // Steps through each whole block of height this edge covers, from the block's floor up
          // to the lower of the two claims. For example, claims of 3.5 and 3.75 at floor 3 check
          // only 3 to 3.5. The 1e-6 keeps an edge ending exactly on a whole height from adding an
          // empty step.
          for (int y = pos.m_123342_(); y < upTo - 1e-6; y++) {
            // Walk down to whoever is under this height beside us.
            BlockPos owner = new BlockPos(pos.m_123341_() + side.dx(), y, pos.m_123343_() + side.dz());
            // The block beside may be air above a shallower column, so this looks up to four
            // blocks down for the snow that owns this height on that side.
            for (int down = 0; down < 4 && !SnowWorld.isSnow(level.m_8055_(owner)); down++) {
              owner = owner.m_7495_();
            }
            double covered = y;
            if (SnowWorld.isSnow(level.m_8055_(owner))) {
              SnowWorld.Cell theirs = SnowWorld.cell(level, owner);
              double reaches = theirs.shape().edge(back)[end];
              // Coverage never counts below the height being checked. A neighbour that is not its
              // column's top counts only up to its own block top.
              covered =
                  Math.max(y, theirs.top() ? reaches : Math.min(reaches, owner.m_123342_() + 1));
            }
            // Any part of this step's height that the neighbour leaves uncovered is a gap. For
            // example, an edge at 3.5 against a neighbour reaching 3.25 leaves 0.25, well past the
            // 0.02 allowed.
            double gap = Math.min(upTo, y + 1) - covered;
            check(helper, gap < 0.02, "gap of " + gap + " " + side + " of " + at.m_123344_());
          }
        }
      }
    }
    helper.m_177412_();
  }

  /** Columns of uneven depth leave no gap where their blocks meet. */
  @GameTest(m_177046_ = "run")
  public static void unevenSnowLeavesNoGapBetweenBlocks(GameTestHelper helper) {
    // Six eighths at (1,2), 19 at the centre and 1 at (1,3), with bare floor elsewhere.
    columns(helper, 0, 0, 0, 6, 19, 0, 1, 0, 0);
    noGaps(helper);
  }

  /** A tall column beside shallower ones leaves no gap beside it. */
  @GameTest(m_177046_ = "run")
  public static void aTallPileLeavesNoGapBesideIt(GameTestHelper helper) {
    // 27 eighths at (2,1), 8 at (1,2) and 16 at the centre, so the tallest column stands beside
    // shallower ones.
    columns(helper, 0, 27, 0, 8, 16, 0, 0, 0, 0);
    noGaps(helper);
  }

  /**
   * A side is hidden only where the block beside the snow covers it, and hidden above
   * only where a block stands above that one too.
   */
  @GameTest(m_177046_ = "run")
  public static void aSideIsHiddenOnlyWhereTheBlockBesideCoversIt(GameTestHelper helper) {
    BlockPos snow = new BlockPos(2, 2, 2);
    helper.m_177245_(snow.m_7495_(), Blocks.f_50069_);
    helper.m_177252_(snow, SlopeSnowBlock.of(6, 0, false));

    // Stone beside the snow hides that side, but there is nothing above the stone.
    helper.m_177245_(snow.m_122029_(), Blocks.f_50069_);
    SnowWorld.Cell cell = SnowWorld.cell(helper.m_177100_(), helper.m_177449_(snow));
    check(helper, cell.hidden().contains(Side.EAST), "side beside stone not hidden");
    check(helper, !cell.hiddenAbove().contains(Side.EAST), "hidden above with nothing there");

    // With stone above that as well, the side is hidden above too.
    helper.m_177245_(snow.m_122029_().m_7494_(), Blocks.f_50069_);
    // The cell is asked for again after the block above is placed.
    cell = SnowWorld.cell(helper.m_177100_(), helper.m_177449_(snow));
    check(helper, cell.hiddenAbove().contains(Side.EAST), "not hidden above beside stone");
    helper.m_177412_();
  }

  /** Sloped snow counts as snow to shovels and skis, and keeps its powder. */
  @GameTest(m_177046_ = "empty")
  public static void slopedSnowIsSnow(GameTestHelper helper) {
    BlockState state = SlopeSnowBlock.of(3, 5, false);
    check(helper, state.m_204336_(BlockTags.f_144283_), "not shovelled");
    check(helper, state.m_204336_(SkiMovement.SKI_SURFACE), "not skied on");
    // Built with 5, POWDER is expected to read 3, the same as its layer count.
    check(helper, state.m_61143_(SlopeSnowBlock.POWDER) == 3, "powder " + state.m_61143_(SlopeSnowBlock.POWDER));
    helper.m_177412_();
  }

  // ---------------------------------------------- /sytalio snow lay and clear

  /** How high above the test the laying tests build, clear of the other tests. */
  private static final int SKY = 300;

  /** A position relative to the test, {@link #SKY} blocks up. */
  private static BlockPos sky(int x, int y, int z) {
    // 300 blocks up keeps the laying tests' snow and blocks away from the structures of the other
    // tests.
    return new BlockPos(x, SKY + y, z);
  }

  /** A floor in the sky: two layers of stone, with the air above them cleared. */
  private static void floor(GameTestHelper helper) {
    for (int x = 0; x < 5; x++) {
      for (int z = 0; z < 5; z++) {
        // Clears the air above the floor before laying the two floor layers.
        for (int y = 6; y >= 2; y--) {
          helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
        }
        helper.m_177245_(sky(x, 0, z), Blocks.f_50069_);
        helper.m_177245_(sky(x, 1, z), Blocks.f_50069_);
      }
    }
  }

  /** Back to open air, so one test's snow cannot lie on the next one's floor. */
  private static void done(GameTestHelper helper) {
    for (int y = 6; y >= 0; y--) {
      for (int x = 0; x < 5; x++) {
        for (int z = 0; z < 5; z++) {
          helper.m_177245_(sky(x, y, z), Blocks.f_50016_);
        }
      }
    }
    helper.m_177412_();
  }

  /** Lays snow in a 3x3 square centred on the floor, returning how many columns got some. */
  private static int lay(GameTestHelper helper, int eighths, SnowLaying.Kind kind) {
    // Centred on sky(2,2,2) with a reach of 1, this covers x and z from 1 to 3, nine columns.
    return SnowLaying.lay(helper.m_177100_(), helper.m_177449_(sky(2, 2, 2)), 1, eighths, kind);
  }

  /** Fails unless the block the test sees at a point is exactly the expected state. */
  private static void holds(GameTestHelper helper, BlockPos pos, BlockState expected) {
    BlockState found = helper.m_177232_(pos);
    // Block states are shared instances, so identity compares every property at once.
    check(helper, found == expected, "at " + pos + " found " + found + ", expected " + expected);
  }

  /** Twelve eighths come to a full block with half a block above it, over the whole square. */
  @GameTest(m_177046_ = "run")
  public static void layingCoversTheGroundToTheChosenDepth(GameTestHelper helper) {
    floor(helper);
    int laid = lay(helper, 12, SnowLaying.Kind.PACKED);
    check(helper, laid == 9, "laid " + laid);
    for (int x = 1; x <= 3; x++) {
      for (int z = 1; z <= 3; z++) {
        // Twelve eighths split into a full block and four eighths above it. The true appears only
        // with PACKED.
        holds(helper, sky(x, 2, z), SlopeSnowBlock.of(8, 0, true));
        holds(helper, sky(x, 3, z), SlopeSnowBlock.of(4, 0, true));
        holds(helper, sky(x, 4, z), Blocks.f_50016_.m_49966_());
      }
    }
    done(helper);
  }

  /** Each kind lays the snow it names: powder as powder, vanilla as vanilla. */
  @GameTest(m_177046_ = "run")
  public static void layingKeepsTheKinds(GameTestHelper helper) {
    floor(helper);
    BlockPos spot = sky(2, 2, 2);

    lay(helper, 3, SnowLaying.Kind.POWDER);
    holds(helper, spot, SlopeSnowBlock.of(3, 3, false));

    // Laying again replaces the snow already there rather than adding to it: three and three make
    // three, not six.
    lay(helper, 3, SnowLaying.Kind.NATURAL);
    holds(helper, spot, SlopeSnowBlock.of(3, 0, false));

    // Twelve vanilla layers come to eight of them with four above.
    lay(helper, 12, SnowLaying.Kind.VANILLA);
    holds(helper, spot, Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 8));
    holds(helper, spot.m_7494_(), Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 4));

    // Two eighths over the two vanilla layers leave only the new snow, with the upper vanilla
    // block gone.
    lay(helper, 2, SnowLaying.Kind.NATURAL);
    holds(helper, spot, SlopeSnowBlock.of(2, 0, false));
    holds(helper, spot.m_7494_(), Blocks.f_50016_.m_49966_());
    done(helper);
  }

  /** Thin snow and plants, tall ones whole, give way to the laid snow. */
  @GameTest(m_177046_ = "run")
  public static void layingReplacesThinSnowAndPlants(GameTestHelper helper) {
    floor(helper);
    BlockPos snowy = sky(1, 2, 1);
    BlockPos grassy = sky(2, 2, 1);
    BlockPos tall = sky(3, 2, 1);
    helper.m_177245_(snowy, Blocks.f_50125_);
    helper.m_177245_(grassy.m_7495_(), Blocks.f_50440_);
    helper.m_177245_(grassy, Blocks.f_50034_);
    helper.m_177245_(tall.m_7495_(), Blocks.f_50440_);
    // Places both halves of the tall plant, so the upper half is there to be removed.
    DoublePlantBlock.m_153173_(helper.m_177100_(), Blocks.f_50359_.m_49966_(), helper.m_177449_(tall), 3);

    int laid = lay(helper, 4, SnowLaying.Kind.NATURAL);
    check(helper, laid == 9, "laid " + laid);
    for (BlockPos pos : new BlockPos[] {snowy, grassy, tall}) {
      holds(helper, pos, SlopeSnowBlock.of(4, 0, false));
    }
    // Nothing left of the tall plant's upper half.
    holds(helper, tall.m_7494_(), Blocks.f_50016_.m_49966_());
    done(helper);
  }

  /** Grass shows snowy under laid snow, and loses it when that snow is cleared. */
  @GameTest(m_177046_ = "run")
  public static void grassTurnsSnowyUnderLaidSnow(GameTestHelper helper) {
    floor(helper);
    BlockPos grass = sky(2, 1, 2);
    // Grass in place of the floor under the centre column.
    helper.m_177245_(grass, Blocks.f_50440_);

    lay(helper, 4, SnowLaying.Kind.NATURAL);
    check(helper, helper.m_177232_(grass).m_61143_(BlockStateProperties.f_61451_), "grass not snowy");

    SnowLaying.clear(helper.m_177100_(), helper.m_177449_(sky(2, 2, 2)), 1);
    check(helper, !helper.m_177232_(grass).m_61143_(BlockStateProperties.f_61451_), "grass still snowy");
    done(helper);
  }

  /** Torches, rails, water, signs and chests are left as they are, with no snow on them. */
  @GameTest(m_177046_ = "run")
  public static void layingLeavesOtherThingsAlone(GameTestHelper helper) {
    floor(helper);
    BlockPos torch = sky(1, 2, 1);
    BlockPos rail = sky(2, 2, 1);
    BlockPos water = sky(3, 1, 1);
    BlockPos sign = sky(1, 2, 2);
    BlockPos chest = sky(2, 2, 2);
    helper.m_177245_(torch, Blocks.f_50081_);
    helper.m_177245_(rail, Blocks.f_50156_);
    helper.m_177245_(water, Blocks.f_49990_);
    helper.m_177245_(sign, SignRegistry.STANDING.get());
    helper.m_177245_(chest, Blocks.f_50087_);

    // Five of the nine columns are taken, so only four get snow. Water sits at floor level, and
    // the others stand on the floor.
    BlockPos[] others = {torch, rail, water, sign, chest};
    BlockState[] before = new BlockState[others.length];
    for (int i = 0; i < others.length; i++) {
      before[i] = helper.m_177232_(others[i]);
    }

    int laid = lay(helper, 12, SnowLaying.Kind.NATURAL);
    check(helper, laid == 4, "laid " + laid);
    for (int i = 0; i < others.length; i++) {
      holds(helper, others[i], before[i]);
      holds(helper, others[i].m_7494_(), Blocks.f_50016_.m_49966_());
    }
    done(helper);
  }

  /** Laying and clearing where the world is not loaded do nothing and load nothing. */
  @GameTest(m_177046_ = "empty")
  public static void layingDoesNotLoadTheWorld(GameTestHelper helper) {
    // A position 100000 blocks along x from the test, far outside anything loaded around it.
    BlockPos far = helper.m_177449_(BlockPos.f_121853_).m_7918_(100_000, 0, 0);
    ServerLevel level = helper.m_177100_();
    check(
        helper,
        SnowLaying.lay(level, far, 4, 4, SnowLaying.Kind.NATURAL) == 0,
        "laid something far away");
    check(helper, SnowLaying.clear(level, far, 4) == 0, "cleared something far away");
    // Checked after both calls, so loading by either one would show. The shifts by 4 turn block x
    // and z into chunk coordinates.
    check(helper, !level.m_7232_(far.m_123341_() >> 4, far.m_123343_() >> 4), "loaded the far chunk");
    helper.m_177412_();
  }

  /** A pig buried by new snow lands on top of it; one above it is not moved. */
  @GameTest(m_177046_ = "run")
  public static void layingLiftsThoseItWouldBury(GameTestHelper helper) {
    floor(helper);
    Pig buried = helper.m_177173_(EntityType.f_20510_, new Vec3(2.5, SKY + 2, 2.5));
    Pig above = helper.m_177173_(EntityType.f_20510_, new Vec3(1.5, SKY + 5, 1.5));
    double height = above.m_20186_();

    lay(helper, 12, SnowLaying.Kind.NATURAL);

    // Twelve eighths on a floor whose top is at SKY+2 leave the surface at SKY+3.5, shown here in
    // world height.
    double surface = helper.m_177227_(new Vec3(0, SKY + 3.5, 0)).f_82480_;
    boolean free = helper.m_177100_().m_45786_(buried);
    double ended = buried.m_20186_();
    double other = above.m_20186_();
    // The values are read first, and the pigs are removed before any check runs.
    buried.m_146870_();
    above.m_146870_();
    check(helper, free, "left buried at " + ended);
    check(helper, Math.abs(ended - surface) < 0.1, "put at " + ended + ", snow surface " + surface);
    // The pig above starts at SKY+5, clear of the snow, so its height must not change at all.
    check(helper, other == height, "moved one that was clear of the snow to " + other);
    done(helper);
  }

  /** Clearing takes all the snow, vanilla snow too, and nothing else. */
  @GameTest(m_177046_ = "run")
  public static void clearingTakesOnlySnow(GameTestHelper helper) {
    floor(helper);
    BlockPos block = sky(1, 2, 1);
    helper.m_177245_(block, Blocks.f_50127_);
    lay(helper, 12, SnowLaying.Kind.NATURAL);
    // Plain vanilla snow in place of the laid snow at one spot.
    helper.m_177245_(sky(3, 2, 3), Blocks.f_50125_);
    helper.m_177245_(sky(3, 3, 3), Blocks.f_50016_);

    int cleared = SnowLaying.clear(helper.m_177100_(), helper.m_177449_(sky(2, 2, 2)), 1);
    // Nine, with the block standing at (1,2,1), means that column also had laid snow above the
    // block.
    check(helper, cleared == 9, "cleared " + cleared);

    holds(helper, block, Blocks.f_50127_.m_49966_());
    for (int x = 1; x <= 3; x++) {
      for (int z = 1; z <= 3; z++) {
        holds(helper, sky(x, 1, z), Blocks.f_50069_.m_49966_());
        // At (1,1) the block fills y=2, so air is expected only from y=3.
        for (int y = (x == 1 && z == 1) ? 3 : 2; y <= 4; y++) {
          holds(helper, sky(x, y, z), Blocks.f_50016_.m_49966_());
        }
      }
    }
    done(helper);
  }

  /** The snow commands work only for operators. */
  @GameTest(m_177046_ = "run")
  public static void theCommandIsForOperators(GameTestHelper helper) {
    floor(helper);
    Vec3 at = helper.m_177227_(new Vec3(2.5, SKY + 2, 2.5));
    MinecraftServer server = helper.m_177100_().m_7654_();
    CommandSourceStack source =
        server
            .m_129893_()
            .m_81327_(helper.m_177100_())
            .m_81348_(at)
            .m_81324_();

    // Run without operator rights, the command must leave the spot untouched.
    server.m_129892_().m_230957_(source.m_81325_(0), "sytalio snow lay 1 4");
    holds(helper, sky(2, 2, 2), Blocks.f_50016_.m_49966_());

    server.m_129892_().m_230957_(source.m_81325_(2), "sytalio snow lay 1 4");
    // Reach 1 and four eighths, centred on the source position over sky(2,2,2).
    holds(helper, sky(2, 2, 2), SlopeSnowBlock.of(4, 0, false));
    server.m_129892_().m_230957_(source.m_81325_(2), "sytalio snow lay 1 3 powder");
    holds(helper, sky(2, 2, 2), SlopeSnowBlock.of(3, 3, false));
    server.m_129892_().m_230957_(source.m_81325_(2), "sytalio snow clear 1");
    holds(helper, sky(2, 2, 2), Blocks.f_50016_.m_49966_());
    done(helper);
  }

  /**
   * Remembers the highest and lowest heights it was asked about, so the test can bound
   * how far the snow reads from the block it is answering for.
   */
  private static final class Recording implements BlockGetter {
    private final BlockGetter world;
    /**
     * Starts inverted so the first read sets both bounds.
     */
    int lowest = Integer.MAX_VALUE;
    int highest = Integer.MIN_VALUE;

    Recording(BlockGetter world) {
      this.world = world;
    }

    private void note(BlockPos pos) {
      lowest = Math.min(lowest, pos.m_123342_());
      highest = Math.max(highest, pos.m_123342_());
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
      note(pos);
      return world.m_7702_(pos);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
      note(pos);
      return world.m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
      note(pos);
      return world.m_6425_(pos);
    }

    /**
     * Height bounds are passed through without being noted, since they are not block reads.
     */
    @Override
    public int m_141928_() {
      return world.m_141928_();
    }

    @Override
    public int m_141937_() {
      return world.m_141937_();
    }
  }

  /**
   * In a deep pile, working out a block's snow reads no further than two blocks above
   * and below it, and only the top block of a column counts as its top.
   */
  @GameTest(m_177046_ = "run")
  public static void deepSnowIsReadOnlyCloseAboveAndBelow(GameTestHelper helper) {
    // The same steps, each under five full blocks of snow with half a block on top.
    for (int z = 1; z <= 5; z++) {
      for (int x = 1; x <= 3; x++) {
        for (int y = 1; y <= z; y++) {
          helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
        }
        // Five full blocks from z+1 to z+5 on each step, with the half block at z+6. For the
        // middle column at z=3, stone fills y=1 to 3.
        for (int y = z + 1; y <= z + 5; y++) {
          helper.m_177252_(new BlockPos(x, y, z), SlopeSnowBlock.of(8, 0, false));
        }
        helper.m_177252_(new BlockPos(x, z + 6, z), SlopeSnowBlock.of(4, 0, false));
      }
    }

    // Every block of the middle column; the half block at y=9 is its top.
    for (int y = 4; y <= 9; y++) {
      BlockPos pos = helper.m_177449_(new BlockPos(2, y, 3));
      Recording recording = new Recording(helper.m_177100_());
      SnowWorld.Cell cell = SnowWorld.cell(recording, pos);

      // Each block's reads must stay within two blocks of it, however deep the pile.
      check(
          helper,
          recording.lowest >= pos.m_123342_() - 2 && recording.highest <= pos.m_123342_() + 2,
          "block "
              + y
              + " read from "
              + (recording.lowest - pos.m_123342_())
              + " to "
              + (recording.highest - pos.m_123342_()));
      check(helper, cell.top() == (y == 9), "block " + y + " top " + cell.top());
      if (y == 9) {
        // Its surface rises a block from north to south, along the steps.
        double surface = pos.m_123342_() + 0.5;
        SnowShape shape = cell.shape();
        double[] found = {shape.nw(), shape.ne(), shape.sw(), shape.se(), shape.center()};
        // The neighbouring columns sit a block lower to the north and a block higher to the south,
        // so the north corners lie half a block below the centre and the south corners half a
        // block above.
        double[] expected = {surface - 0.5, surface - 0.5, surface + 0.5, surface + 0.5, surface};
        for (int i = 0; i < found.length; i++) {
          check(helper, Math.abs(found[i] - expected[i]) < 1e-6, "corner " + i + " at " + (found[i] - surface));
        }
      }
    }
    helper.m_177412_();
  }

  /** Creatures path over sloped snow on land only below five layers, and never by water or air. */
  @GameTest(m_177046_ = "empty")
  public static void creaturesTreatDeepSlopedSnowAsOrdinarySnow(GameTestHelper helper) {
    BlockPos pos = helper.m_177449_(BlockPos.f_121853_);
    for (int layers = 1; layers <= 8; layers++) {
      BlockState state = SlopeSnowBlock.of(layers, 0, false);
      // Passable on land exactly while the layers number fewer than five.
      check(
          helper,
          state.m_60647_(helper.m_177100_(), pos, PathComputationType.LAND) == layers < 5,
          layers + " layers on land");
      check(
          helper,
          !state.m_60647_(helper.m_177100_(), pos, PathComputationType.WATER),
          layers + " layers in water");
      check(
          helper,
          !state.m_60647_(helper.m_177100_(), pos, PathComputationType.AIR),
          layers + " layers in air");
    }
    helper.m_177412_();
  }

  /** A pig walks up the whole slope, unhelped. */
  @GameTest(m_177046_ = "run")
  public static void aPigWalksUpASlopeOfSnow(GameTestHelper helper) {
    steps(helper);
    Pig pig = helper.m_177326_(EntityType.f_20510_, new Vec3(2.5, 3, 1.5));
    Vec3 top = helper.m_177227_(new Vec3(2.5, 6.5, 5.5));

    // Send the pig to the top once it has settled, then wait for it to get there.
    helper.m_177306_(
        10L,
        () ->
            check(
                helper,
                pig.m_21573_().m_26519_(top.f_82479_, top.f_82480_, top.f_82481_, 1.0),
                "no path"));

    helper.m_177306_(
        11L,
        () ->
            helper.m_177361_(
                () -> {
                  check(
                      helper,
                      pig.m_20182_().m_82554_(top) < 1.0,
                      "pig at " + pig.m_20182_().m_82546_(top));
                  pig.m_146870_();
                }));
  }

  /** Drops from digging sloped snow of the given layers, by the given digger with the given tool. */
  private static List<ItemStack> drops(GameTestHelper helper, int layers, Entity digger, ItemStack tool) {
    // No block entity is passed. Digger and tool vary by call.
    return Block.m_49874_(
        SlopeSnowBlock.of(layers, 0, false),
        helper.m_177100_(),
        helper.m_177449_(BlockPos.f_121853_),
        null,
        digger,
        tool);
  }

  /**
   * Digging with a shovel yields a snowball for every two layers, an odd layer by chance,
   * and nothing with nobody digging. Silk touch gives a full block back whole, and
   * snowballs for half a block.
   */
  @GameTest(m_177046_ = "empty")
  public static void diggingSlopedSnowWithAShovelGivesSnowballs(GameTestHelper helper) {
    ServerPlayer player = TestPlayers.join(helper);
    try {
      ItemStack shovel = new ItemStack(Items.f_42384_);
      BlockState state = SlopeSnowBlock.of(4, 0, false);

      // It needs the right tool to drop anything, and a shovel is that tool.
      check(helper, state.m_60834_(), "drops without a shovel");
      check(helper, shovel.m_41735_(state), "a shovel is not enough");

      // Even layers give exactly half their count in snowballs.
      for (int layers = 2; layers <= 8; layers += 2) {
        int got = snowballs(helper, drops(helper, layers, player, shovel));
        check(helper, got == layers / 2, layers + " layers gave " + got);
      }
      for (int layers : new int[] {1, 7}) {
        Set<Integer> seen = new TreeSet<>();
        // Two hundred digs so that both outcomes for an odd layer turn up. Exactly those two
        // counts must be seen.
        for (int i = 0; i < 200; i++) {
          seen.add(snowballs(helper, drops(helper, layers, player, shovel)));
        }
        check(
            helper,
            seen.equals(Set.of(layers / 2, layers / 2 + 1)),
            layers + " layers gave " + seen);
      }

      // With no digger, nothing drops even with a shovel.
      check(helper, drops(helper, 8, null, shovel).isEmpty(), "dropped with nobody digging");

      ItemStack silk = new ItemStack(Items.f_42384_);
      silk.m_41663_(Enchantments.f_44985_, 1);
      List<ItemStack> whole = drops(helper, 8, player, silk);
      check(
          helper,
          whole.size() == 1 && whole.get(0).m_150930_(Items.f_41981_) && whole.get(0).m_41613_() == 1,
          "silk touch gave " + whole);
      // Silk touch returns the block itself only for a full block, and half a block still gives
      // two snowballs.
      check(helper, snowballs(helper, drops(helper, 4, player, silk)) == 2, "silk touch on half a block");
    } finally {
      TestPlayers.leave(player);
    }
    helper.m_177412_();
  }

  /** Counts the snowballs in a set of drops, failing on anything that is not one. */
  private static int snowballs(GameTestHelper helper, List<ItemStack> drops) {
    // Empty stacks are allowed and counted as zero.
    check(helper, drops.stream().allMatch(s -> s.m_41619_() || s.m_150930_(Items.f_42452_)), "dropped " + drops);
    return drops.stream().mapToInt(ItemStack::m_41613_).sum();
  }
}
