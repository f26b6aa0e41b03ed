// Stand-in for Minecraft's NaturalSpawner: the checks for where a mob may appear.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.state.BlockState;

public final class NaturalSpawner {
    /**
     * Whether a mob of the kind may appear at the position by the placement: the position is inside the build
     * height, the block below allows the spawn, and the position and the block above are free (nothing to
     * collide with, no fluid).
     */
    public static boolean m_47051_(SpawnPlacements.Type placement, LevelReader level, BlockPos pos,
                                   EntityType<?> kind) {
        // Placement is ignored here; in Minecraft, water and lava placements test for fluid and
        // unrestricted ones always pass.
        if (level.m_151570_(pos)) return false;
        BlockPos below = pos.m_7495_();
        BlockState ground = level.m_8055_(below);
        return ground.m_60734_().isValidSpawn(ground, level, below, placement, kind)
                && free(level, pos) && free(level, pos.m_7494_());
    }

    private static boolean free(LevelReader level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60812_(level, pos).m_83281_() && state.m_60819_().m_76178_();
    }
}
