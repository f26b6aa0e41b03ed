/*
 * A wall-hung board block with one horizontal facing, which always points away from the solid
 * block it rests on. Placement picks the first horizontal direction the placer looks toward whose
 * neighbour is solid. The survival check and the neighbour-update check both test that same wall
 * block, and the board turns to air once the wall is no longer solid. Using the board on the
 * server opens the trail map for the board's position. Its thin shape, its rotation and its
 * mirroring all follow the facing.
 */
package dev.sytalio.common.trail;

import dev.sytalio.common.Permissions;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A board for the trail map that hangs on a wall: using it opens the map. */
public final class TrailMapBoardBlock extends Block {

  /**
   * The side the board faces; its wall always sits on the opposite side.
   */
  public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

  public TrailMapBoardBlock() {
    super(BlockBehaviour.Properties.m_284310_().m_60978_(0.5f).m_60918_(SoundType.f_56736_).m_60955_());
    // North is only the default here; placement sets the real facing.
    m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(new Property[]{FACING});
  }

  @Nullable
  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    Player player = context.m_43723_();
    // A player without the placement permission gets no state, so the block is not placed; a
    // placement with no player skips this check.
    if (player != null && Permissions.refuses(player, Permissions.TRAILMAP_PLACE)) {
      return null;
    }
    // Directions come nearest-look first, and vertical ones are skipped, so a board never rests on
    // a floor or ceiling. For example, looking south at a solid block gives a facing of north,
    // away from that wall.
    for (Direction toward : context.m_6232_()) {
      if (!toward.m_122434_().m_122479_()) {
        continue;
      }
      if (context.m_43725_().m_8055_(context.m_8083_().m_121945_(toward)).m_280296_()) {
        return m_49966_().m_61124_(FACING, toward.m_122424_());
      }
    }
    // With no solid horizontal neighbour, nothing is placed.
    return null;
  }

  @Override
  public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
    // Tests the block behind the board, opposite its facing.
    return level.m_8055_(pos.m_121945_(state.m_61143_(FACING).m_122424_())).m_280296_();
  }

  @Override
  public BlockState m_7417_(
      BlockState state,
      Direction direction,
      BlockState neighbour,
      LevelAccessor level,
      BlockPos pos,
      BlockPos neighbourPos) {
    // Only a change on the wall side can break the board. Changes on any other side keep the
    // default handling.
    return direction == state.m_61143_(FACING).m_122424_() && !m_7898_(state, level, pos)
        ? Blocks.f_50016_.m_49966_()
        : super.m_7417_(state, direction, neighbour, level, pos, neighbourPos);
  }

  @Override
  public InteractionResult m_6227_(
      BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
    // Only the server opens the map, passing the board's position. The client side just reports
    // success.
    if (player instanceof ServerPlayer server) {
      TrailMaps.open(server, pos);
    }
    return InteractionResult.m_19078_(level.f_46443_);
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // A two-pixel-thick plate from y 2 to 14 against the wall edge. The default covers north,
    // which sits at z 14 to 16, the south edge where its wall is.
    return switch (state.m_61143_(FACING)) {
      case SOUTH -> Block.m_49796_(0, 2, 0, 16, 14, 2);
      case WEST -> Block.m_49796_(14, 2, 0, 16, 14, 16);
      case EAST -> Block.m_49796_(0, 2, 0, 2, 14, 16);
      default -> Block.m_49796_(0, 2, 14, 16, 14, 16);
    };
  }

  @Override
  public BlockState m_6843_(BlockState state, Rotation rotation) {
    // Rotation and mirroring change only the facing, so the wall stays behind the board.
    return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
  }

  @Override
  public BlockState m_6943_(BlockState state, Mirror mirror) {
    return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
  }
}
