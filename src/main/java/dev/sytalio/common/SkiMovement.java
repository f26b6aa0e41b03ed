package dev.sytalio.common;

import dev.sytalio.common.cat.SnowcatEntity;
import dev.sytalio.common.snow.PowderUnder;
import dev.sytalio.common.snow.SnowWorld;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.HeightLookup;
import dev.sytalio.ski.Plant;
import dev.sytalio.ski.PoleEffect;
import dev.sytalio.ski.Poles;
import dev.sytalio.ski.SkiConfig;
import dev.sytalio.ski.SkiInput;
import dev.sytalio.ski.SkiPhysics;
import dev.sytalio.ski.SkiRules;
import dev.sytalio.ski.SkiState;
import dev.sytalio.ski.Slope;
import dev.sytalio.ski.SlopeSampler;
import dev.sytalio.ski.Surface;

import java.util.OptionalDouble;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeMod;

/**
 * Assembles one tick of skiing: the ground under the feet, the slope, the poles
 * and the gear, fed into {@link SkiPhysics}, then moves the player.
 */
public final class SkiMovement {
  /**
   * Blocks with this tag count as snow for skiing. In any one layer of the surface scan they win
   * over ice and over solid blocks.
   */
  public static final TagKey<Block> SKI_SURFACE = TagKey.m_203882_(
      Registries.f_256747_,
      new ResourceLocation("sytalio", "ski_surface"));
  /**
   * Shared with Terrain, where ice counts as slick ground just like ski surface.
   */
  public static final TagKey<Block> SKI_ICE = TagKey.m_203882_(
      Registries.f_256747_,
      new ResourceLocation("sytalio", "ski_ice"));
  /** Longest horizontal distance one substep may cover while riding the ground. */
  private static final double MAX_PIECE = 0.45;

  /** What carries over between ticks: the ski state, the crash and turn timers, and the last impact. */
  public record Motion(SkiState state, int crashTicks, int turnTicks, double impact) {
    /**
     * Facing skiYaw at rest, with no crash, no turn bonus and no impact.
     */
    public static Motion start(float skiYaw) {
      return new Motion(SkiState.atRest(skiYaw), 0, 0, 0.0);
    }
  }

  private SkiMovement() {
  }

  public static Motion tick(Player player, Motion motion, SkiInput input) {
    return tick(player, motion, input, Plant.NONE);
  }

  /**
   * Advances one tick and writes the new velocity to the player. The returned Motion must be
   * passed into the next call. Vertical speed is always read from the player, never from SkiState.
   */
  public static Motion tick(Player player, Motion motion, SkiInput input, Plant plant) {
    Vec3 velocity = player.m_20184_();
    boolean wasGrounded = player.m_20096_();
    double verticalSpeed = velocity.f_82480_;

    int turnTicks = motion.turnTicks();
    SkiState state;
    if (motion.crashTicks() > 0) {
      // Lying in the snow after a crash: no horizontal movement.
      state = new SkiState(0, 0, motion.state().skiYaw(), 0);
    } else {
      // Horizontal speed starts from the player's real velocity, so pushes from elsewhere since
      // the last tick feed in. Only the yaw and the brake side carry over from the stored state.
      SkiState prior = new SkiState(velocity.f_82479_, velocity.f_82481_,
          motion.state().skiYaw(), motion.state().brakeSide());
      Surface surface = surface(player);
      // Slope and poles only matter on snow or ice. Elsewhere the slope is taken as flat.
      boolean slippery = surface == Surface.SNOW || surface == Surface.ICE;
      Slope slope = slippery
          ? SlopeSampler.sample(heights(player), player.m_20185_(), player.m_20186_(), player.m_20189_())
          : Slope.FLAT;
      if (slippery) {
        PoleEffect effect = Poles.apply(plant, prior, input.lookYaw(), input.edge(), input.brake(), slope);
        prior = effect.state();
        // A pole plant that helps the turn grants a turn bonus for the next eight ticks.
        if (effect.turnBonus() > 0.0f) {
          turnTicks = Poles.TURN_TICKS;
        }
      }

      Gear gear = SkiData.visual(player).gear();
      SkiConfig config = SkiConfig.of(gear);
      if (surface == Surface.SNOW) {
        config = config.inPowder(PowderUnder.depth(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_()), gear);
      }
      if (player.m_6144_() && !input.brake()) {
        config = config.tucked();
      }
      // The 8 set above is counted down starting on this same tick, so the bonus lasts 8 ticks in
      // all.
      if (turnTicks > 0) {
        config = config.withTurnBonus(Poles.TURN_BONUS);
        turnTicks--;
      }
      state = SkiPhysics.step(prior, input, surface, slope, config);
    }
    // The player is only held to the ground if grounded at the start and not rising, so a jump is
    // not pulled back down.
    Moved moved = move(player, state.vx(), verticalSpeed, state.vz(), wasGrounded && verticalSpeed <= 0);

    // Speed is only lost on an axis where the movement was actually cut short.
    double kx = moved.stoppedX() ? 0.0 : state.vx();
    double kz = moved.stoppedZ() ? 0.0 : state.vz();

    // The crash timer counts down, and the impact is kept only while the player is still down.
    int crashTicks = Math.max(0, motion.crashTicks() - 1);
    double impact = crashTicks > 0 ? motion.impact() : 0.0;
    // Speed left after what the collision itself reported.
    double lx = moved.hitX() ? 0.0 : state.vx();
    double lz = moved.hitZ() ? 0.0 : state.vz();

    // Running into a snowcat is not a crash.
    if (SkiRules.isCrash(state.vx(), state.vz(), lx, lz) && !againstCat(player, state.vx() - lx, state.vz() - lz)) {
      // Speed lost in the crash: going from (3, 4) to (0, 4) drops the speed from 5 to 4, so the
      // impact is 1.0.
      impact = Math.hypot(state.vx(), state.vz()) - Math.hypot(lx, lz);
      kx = 0.0;
      kz = 0.0;
      // The player lies in the snow for 30 ticks, and any pole turn bonus is cancelled.
      crashTicks = SkiRules.CRASH_TICKS;
      turnTicks = 0;
    }

    double gravity = player.m_21133_(ForgeMod.ENTITY_GRAVITY.get());
    // Vertical speed is zeroed on landing, then gravity is taken off and 0.98 applied. With
    // gravity 0.08 from rest this gives -0.0784.
    player.m_20334_(kx, ((moved.landed() ? 0.0 : verticalSpeed) - gravity) * 0.98, kz);

    return new Motion(new SkiState(kx, kz, state.skiYaw(), state.brakeSide()), crashTicks, turnTicks, impact);
  }

  /** Whether a snowcat sits just ahead in the direction the player was stopped. */
  private static boolean againstCat(Player player, double hx, double hz) {
    // The box grows by 0.1 only toward the stopped direction. A zero component gives signum 0, so
    // the box does not grow on that axis.
    var ahead = player.m_20191_().m_82363_(Math.signum(hx) * 0.1, 0, Math.signum(hz) * 0.1);
    return !player.m_9236_().m_45976_(SnowcatEntity.class, ahead).isEmpty();
  }

  private record Moved(boolean stoppedX, boolean stoppedZ, boolean hitX, boolean hitZ, boolean landed) {
  }

  /** Moves the player, split into substeps while riding the ground so the snap down can follow the slope. */
  private static Moved move(Player player, double vx, double vy, double vz, boolean snapDown) {
    // Example: a peak of 1.0 against MAX_PIECE 0.45 gives 3 substeps of about 0.333. Airborne
    // movement always takes one step.
    double peakSpeed = Math.max(Math.abs(vx), Math.abs(vz));
    int substeps = snapDown ? Math.max(1, Mth.m_14165_(peakSpeed / MAX_PIECE)) : 1;
    boolean stoppedX = false;
    boolean stoppedZ = false;
    boolean hitX = false;
    boolean hitZ = false;
    boolean landed = false;
    for (int step = 0; step < substeps; step++) {
      // Once an axis is blocked, later substeps stop pushing into it.
      double px = stoppedX ? 0.0 : vx / substeps;
      double pz = stoppedZ ? 0.0 : vz / substeps;
      Vec3 before = player.m_20182_();
      // Vertical speed is split across the substeps as well.
      player.m_6478_(MoverType.SELF, new Vec3(px, vy / substeps, pz));
      // Blocked means the substep covered less than was asked on that axis.
      boolean blockedX = Math.abs(player.m_20185_() - before.f_82479_ - px) > 1.0E-5;
      boolean blockedZ = Math.abs(player.m_20189_() - before.f_82481_ - pz) > 1.0E-5;
      stoppedX |= blockedX;
      stoppedZ |= blockedZ;
      if (player.f_19862_) {
        // Only a reported horizontal collision counts as a hit.
        hitX |= blockedX;
        hitZ |= blockedZ;
      }
      landed |= player.f_19863_;
      // One failed snap turns snapping off for the rest of this move.
      if (SkiRules.shouldSnapDown(snapDown, Terrain.supported(player), vy)) {
        if (snapDown(player)) {
          landed = true;
        } else {
          // Airborne: further substeps have nothing to slide along.
          snapDown = false;
        }
      }
    }
    return new Moved(stoppedX, stoppedZ, hitX, hitZ, landed);
  }

  /**
   * Tries to drop the player up to 1.125 blocks onto the ground below. If no
   * ground is reached, the position, ground flag and fall distance are restored.
   */
  private static boolean snapDown(Player player) {
    // Saved so a failed snap leaves position and fall distance exactly as they were.
    Vec3 before = player.m_20182_();
    float fallDistance = player.f_19789_;
    // The same 1.125 depth is what slickGround scans below the feet.
    player.m_6478_(MoverType.SELF, new Vec3(0, -SkiRules.SNAP_DISTANCE, 0));
    if (player.m_20096_()) {
      // A successful snap clears fall distance, so riding downhill does not build up fall damage.
      player.f_19789_ = 0.0f;
      return true;
    }
    player.m_146884_(before);
    player.m_6853_(false);
    player.f_19789_ = fallDistance;
    return false;
  }

  /** The kind of surface the player is standing on, or AIR when not on the ground. */
  static Surface surface(Player player) {
    if (!player.m_20096_()) {
      return Surface.AIR;
    }
    return slickGround(player);
  }

  private static Surface slickGround(Player player) {
    AABB feet = player.m_20191_().m_165897_(0.0001, 0, 0.0001);
    // Scan downwards from the feet; the first layer with ski surface, ice or a solid block decides.
    int top = Mth.m_14107_(player.m_20186_() + 0.01);
    // Example: feet at 64.0 give floor(62.675) = 62, so layers 64 to 62 are scanned.
    int bottom = Mth.m_14107_(player.m_20186_() - SkiRules.SNAP_DISTANCE - 0.2);
    for (int y = top; y >= bottom; y--) {
      boolean solid = false;
      boolean ice = false;
      for (BlockPos pos : BlockPos.m_121976_(
          Mth.m_14107_(feet.f_82288_), y, Mth.m_14107_(feet.f_82290_),
          Mth.m_14107_(feet.f_82291_), y, Mth.m_14107_(feet.f_82293_))) {
        BlockState state = player.m_9236_().m_8055_(pos);
        if (state.m_204336_(SKI_SURFACE)) {
          return Surface.SNOW;
        }
        ice |= state.m_204336_(SKI_ICE);
        solid |= !state.m_60812_(player.m_9236_(), pos).m_83281_();
      }
      if (ice) {
        return Surface.ICE;
      }
      if (solid) {
        return Surface.OFF_SNOW;
      }
    }
    // Nothing found in range: snow just below it still counts.
    for (BlockPos pos : BlockPos.m_121976_(
        Mth.m_14107_(feet.f_82288_), bottom - 1, Mth.m_14107_(feet.f_82290_),
        Mth.m_14107_(feet.f_82291_), bottom - 1, Mth.m_14107_(feet.f_82293_))) {
      if (SnowWorld.isSnow(player.m_9236_().m_8055_(pos))) {
        return Surface.SNOW;
      }
    }
    return Surface.OFF_SNOW;
  }

  /** Ground height near a given y: snow surface or the top of the first collision shape found scanning down. */
  static HeightLookup heights(Player player) {
    // Every call of the lookup shares this one mutable position, so calls must not overlap.
    var context = CollisionContext.m_82750_(player);
    var pos = new BlockPos.MutableBlockPos();
    return (x, z, nominalY) -> {
      // Scans from 3 above to 3.5 below nominalY, and the highest hit wins. The result is empty
      // when nothing is found in that range.
      for (int y = Mth.m_14107_(nominalY + 3.0); y >= Mth.m_14107_(nominalY - 3.5); y--) {
        pos.m_122178_(Mth.m_14107_(x), y, Mth.m_14107_(z));
        BlockState state = player.m_9236_().m_8055_(pos);
        if (SnowWorld.isSnow(state)) {
          return OptionalDouble.of(SnowWorld.surfaceAt(player.m_9236_(), pos, x, z));
        }
        VoxelShape shape = state.m_60742_(player.m_9236_(), pos, context);
        if (!shape.m_83281_()) {
          // Example: a shape 0.5 high in the block at y = 64 gives a height of 64.5.
          return OptionalDouble.of(y + shape.m_83297_(Direction.Axis.Y));
        }
      }
      return OptionalDouble.empty();
    };
  }
}
