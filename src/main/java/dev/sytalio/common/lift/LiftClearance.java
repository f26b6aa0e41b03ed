package dev.sytalio.common.lift;

import dev.sytalio.common.snow.SnowWorld;
import dev.sytalio.lift.Carrier;
import dev.sytalio.lift.LiftPath;
import dev.sytalio.lift.Point;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Checks the space under a lift's cable for blocks that would be in the way of riders.
 */
public final class LiftClearance {

    /** Distance between samples along the cable. */
    private static final double STEP = 0.5;
    /** How far either side of the cable the checked space reaches, in x and z. */
    private static final double HALF_WIDTH = 0.8;
    /** How far below the cable the checked space reaches. */
    private static final double REACH = 3.9;
    /** Gap left between the cable and the top of the checked space. */
    private static final double BELOW_CABLE = 0.2;

    private LiftClearance() {}

    /**
     * The first block whose collision shape intrudes into the space under the cable, or
     * nothing. Station and tower blocks, snow and ladder-type blocks do not count.
     */
    public static Optional<BlockPos> firstObstruction(Level level, LiftPath path, Carrier carrier) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Samples every 0.5 from 0 while below the length. Example: length 10 samples 0, 0.5, …,
        // 9.5.
        for (double distance = 0; distance < path.length(); distance += STEP) {
            Point cable = path.at(distance).point();
            // Example: cable at y 70 checks 1.6 wide in x and z, from 66.1 up to 69.8.
            AABB swept = new AABB(
                    cable.x() - HALF_WIDTH, cable.y() - REACH, cable.z() - HALF_WIDTH,
                    cable.x() + HALF_WIDTH, cable.y() - BELOW_CABLE, cable.z() + HALF_WIDTH);
            for (BlockPos pos : BlockPos.m_121940_(
                    BlockPos.m_274561_(swept.f_82288_, swept.f_82289_, swept.f_82290_),
                    BlockPos.m_274561_(swept.f_82291_, swept.f_82292_, swept.f_82293_))) {
                at.m_122190_(pos);
                if (blocks(level, at, swept)) {
                    return Optional.of(at.m_7949_());
                }
            }
        }
        return Optional.empty();
    }

    private static boolean blocks(Level level, BlockPos pos, AABB swept) {
        BlockState state = level.m_8055_(pos);
        // These are ignored whatever their shape.
        if (state.m_60734_() instanceof StationBlock || state.m_60734_() instanceof TowerBlock
                || state.m_60713_(Blocks.f_50125_) || SnowWorld.isSnow(state)) {
            return false;
        }
        VoxelShape shape = state.m_60812_(level, pos);
        for (AABB box : shape.m_83299_()) {
            // Boxes are moved to the block's position, so a block counts only if its collision
            // shape overlaps the checked space, not merely its cell.
            if (box.m_82338_(pos).m_82381_(swept)) {
                return true;
            }
        }
        return false;
    }
}
