package dev.sytalio.common;

import dev.sytalio.common.snow.SnowWorld;
import dev.sytalio.ski.Wear;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Queries about the ground under the player.
 */
public final class Terrain {
  /**
   * Solid blocks with this tag wear as ROCKY. Any other solid block wears as ROUGH.
   */
  private static final TagKey<Block> ROCKY = TagKey.m_203882_(
      Registries.f_256747_,
      new ResourceLocation("sytalio", "rocky"));

  /** Deepest cover above the feet that still counts as snow over them. */
  private static final double DEEPEST_COVER = 0.25;

  private Terrain() {
  }

  /** Whether something solid lies just below the player's bounding box. */
  public static boolean supported(Player player) {
    // Supported when the box shifted 0.05 down does not fit.
    return !player.m_9236_().m_45756_(player, player.m_20191_().m_82386_(0.0, -0.05, 0.0));
  }

  /** Whether the feet are in or just above ski surface or ice, or snow two blocks down. */
  public static boolean onSlick(Player player) {
    // Checks the feet's block, the one below it, and snow two blocks below.
    var feet = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() + 0.01, player.m_20189_());
    return slick(player.m_9236_().m_8055_(feet))
        || slick(player.m_9236_().m_8055_(feet.m_7495_()))
        || SnowWorld.isSnow(player.m_9236_().m_8055_(feet.m_6625_(2)));
  }

  private static boolean slick(BlockState state) {
    return state.m_204336_(SkiMovement.SKI_SURFACE) || state.m_204336_(SkiMovement.SKI_ICE);
  }

  /**
   * How far ski surface in the feet's block rises above the feet, up to
   * {@link #DEEPEST_COVER}.
   */
  public static double snowOverFeet(Player player) {
    AABB feet = player.m_20191_().m_165897_(0.0001, 0, 0.0001);
    int y = Mth.m_14107_(player.m_20186_() + 0.01);
    double snow = 0.0;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    for (int x = Mth.m_14107_(feet.f_82288_); x <= Mth.m_14107_(feet.f_82291_); x++) {
      for (int z = Mth.m_14107_(feet.f_82290_); z <= Mth.m_14107_(feet.f_82293_); z++) {
        BlockState state = player.m_9236_().m_8055_(pos.m_122178_(x, y, z));
        // Tagged blocks that are also snow are measured by slopedSnowOverFeet instead.
        if (!state.m_204336_(SkiMovement.SKI_SURFACE) || SnowWorld.isSnow(state)) {
          continue;
        }
        VoxelShape shape = state.m_60808_(player.m_9236_(), pos);
        // Height of the shape's top above the feet. Example: feet at 64.0 and a top at 64.125 give
        // 0.125. An empty shape counts as 0.
        double top = shape.m_83281_() ? 0.0 : y + shape.m_83297_(Direction.Axis.Y) - player.m_20186_();
        // Cover above 0.25 is ignored, not clamped. Negative values lose to the starting 0.
        if (top <= DEEPEST_COVER) {
          snow = Math.max(snow, top);
        }
      }
    }
    return Math.max(snow, slopedSnowOverFeet(player, y));
  }

  /**
   * How far a sloped snow surface in the feet's column rises above the feet,
   * checking the feet's block and the one below.
   */
  private static double slopedSnowOverFeet(Player player, int feet) {
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
        Mth.m_14107_(player.m_20185_()), feet, Mth.m_14107_(player.m_20189_()));
    // The first snow block from the top decides. Cover outside (0, 0.25] reads as 0.
    for (int y = feet; y >= feet - 1; y--) {
      if (SnowWorld.isSnow(player.m_9236_().m_8055_(pos.m_142448_(y)))) {
        double top = SnowWorld.surfaceAt(player.m_9236_(), pos, player.m_20185_(), player.m_20189_());
        double over = top - player.m_20186_();
        return over > 0.0 && over <= DEEPEST_COVER ? over : 0.0;
      }
    }
    return 0.0;
  }

  /** The roughest ground the feet touch; columns that reach ski surface or ice count as slick. */
  public static Wear.Ground touching(Player player) {
    AABB body = player.m_20191_().m_165897_(0.0001, 0, 0.0001);
    int feet = Mth.m_14107_(player.m_20186_() + 0.01);
    // Example: feet at 64.0 give below = 63, so layers 64 and 63 are scanned.
    int below = Mth.m_14107_(player.m_20186_() - 0.05);
    // Starts at SLICK and only moves to later enum constants, which count as rougher.
    Wear.Ground worst = Wear.Ground.SLICK;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    for (int x = Mth.m_14107_(body.f_82288_); x <= Mth.m_14107_(body.f_82291_); x++) {
      for (int z = Mth.m_14107_(body.f_82290_); z <= Mth.m_14107_(body.f_82293_); z++) {
        for (int y = feet; y >= below; y--) {
          BlockState state = player.m_9236_().m_8055_(pos.m_122178_(x, y, z));
          // A column that reaches ski surface or ice before anything solid leaves the result
          // unchanged.
          if (state.m_204336_(SkiMovement.SKI_SURFACE) || state.m_204336_(SkiMovement.SKI_ICE)) {
            break;
          }
          if (!state.m_60812_(player.m_9236_(), pos).m_83281_()) {
            Wear.Ground ground = state.m_204336_(ROCKY) ? Wear.Ground.ROCKY : Wear.Ground.ROUGH;
            worst = ground.compareTo(worst) > 0 ? ground : worst;
            break;
          }
        }
      }
    }
    return worst;
  }

}
