package dev.sytalio.common.lift;

import dev.sytalio.common.snow.SnowStacks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where a body can be set down: the surface under a point, on top of any snow, with
 * room to stand and nothing harmful around it.
 */
final class Footing {

    /** How far above a spot the surface may be and still count as a landing. */
    private static final double ABOVE = 1.5;

    /** How far below a spot it may be and still count as a landing. */
    private static final double BELOW = 3.0;

    /** How far around a point to look for somewhere to land. */
    private static final int AROUND = 3;

    /** Half a player's width, and the height of their head. */
    private static final double HALF_WIDTH = 0.3;
    /**
     * HEIGHT is the top of the body box that isClear tests.
     */
    private static final double HEIGHT = 1.8;

    /** Horizontal offsets around a point, nearest first. */
    private static final List<int[]> NEARBY = nearby();

    private Footing() {}

    /** Whether there is a landing within reach above and below this point. */
    static boolean isLanding(ServerLevel level, Vec3 spot) {
        return landing(level, spot, false) != null;
    }

    /** The landing at the nearest spot around a point, or nothing. */
    @Nullable
    static Vec3 landingNear(ServerLevel level, Vec3 spot, boolean clippedIn) {
        // Offsets run nearest first, so the first landing found is the closest one to the point.
        for (int[] aside : NEARBY) {
            Vec3 found = landing(level, spot.m_82520_(aside[0], 0.0, aside[1]), clippedIn);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Footing beneath a point, however far, where a body fits; water will do. */
    @Nullable
    static Vec3 below(ServerLevel level, Vec3 from, boolean clippedIn) {
        // Only this search accepts water as footing.
        Vec3 surface = surface(level, from, clippedIn, true);
        return surface != null && isClear(level, surface, clippedIn) ? surface : null;
    }

    /** The first clear spot at or above a point, climbing block by block up to the build height. */
    static Vec3 above(ServerLevel level, Vec3 from, boolean clippedIn) {
        Vec3 at = from;
        // The climb stops at the build height even if no clear spot was found. In that case the
        // returned point may not be clear.
        while (at.f_82480_ < level.m_151558_() && !isClear(level, at, clippedIn)) {
            // Each step snaps to the next whole block. For example, a start at y 64.3 is tried
            // next at 65, then 66.
            at = new Vec3(at.f_82479_, Mth.m_14107_(at.f_82480_) + 1, at.f_82481_);
        }
        return at;
    }

    /** Footing at this spot, within reach above and below it, or nothing. */
    @Nullable
    private static Vec3 landing(ServerLevel level, Vec3 spot, boolean clippedIn) {
        // The scan starts 1.5 above the spot, so ground slightly higher than the spot can still
        // count. For a spot at y 64, the scan starts in block 65.
        Vec3 surface = surface(level, spot.m_82520_(0.0, ABOVE, 0.0), clippedIn, false);
        // A surface more than 3 below the spot is rejected. The upper bound of 1.5 is checked only
        // after SnowStacks.depthUnder is subtracted from the surface height.
        if (surface == null || surface.f_82480_ < spot.f_82480_ - BELOW
                || surface.f_82480_ - SnowStacks.depthUnder(level, surface) > spot.f_82480_ + ABOVE) {
            return null;
        }
        return isClear(level, surface, clippedIn) ? surface : null;
    }

    /** The first surface at or below the point, or nothing if something harmful comes first. */
    @Nullable
    private static Vec3 surface(ServerLevel level, Vec3 from, boolean clippedIn, boolean allowWater) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = Mth.m_14107_(from.f_82480_); y >= level.m_141937_(); y--) {
            BlockState state = level.m_8055_(pos.m_122178_(Mth.m_14107_(from.f_82479_), y, Mth.m_14107_(from.f_82481_)));
            // Harmful blocks are tested before any surface test, so a harmful block above ground
            // rejects the whole column.
            if (harmful(state, clippedIn)) {
                return null;
            }
            if (state.m_60713_(Blocks.f_152499_)) {
                // Powder snow is stood on at the top of its block.
                return new Vec3(from.f_82479_, y + 1, from.f_82481_);
            }
            if (SnowStacks.isSnow(state)) {
                // Snow is stood on at the top of its stack.
                BlockPos top = SnowStacks.at(level, pos).top();
                VoxelShape drift = level.m_8055_(top).m_60812_(level, top);
                return new Vec3(from.f_82479_,
                        top.m_123342_() + (drift.m_83281_() ? 0.0 : drift.m_83297_(Direction.Axis.Y)),
                        from.f_82481_);
            }
            VoxelShape shape = state.m_60812_(level, pos);
            double solid = shape.m_83281_() ? 0.0 : shape.m_83297_(Direction.Axis.Y);
            FluidState fluid = state.m_60819_();
            // Fluid that rises above the solid part of the block is the surface. Without
            // allowWater, the column is refused.
            if (!fluid.m_76178_() && fluid.m_76155_(level, pos) > solid) {
                return allowWater ? new Vec3(from.f_82479_, y + fluid.m_76155_(level, pos), from.f_82481_) : null;
            }
            // A block with no collision shape is passed through, and the scan goes on downwards.
            if (!shape.m_83281_()) {
                // The surface is the top of the collision shape. For example, a half-high shape in
                // block 63 gives 63.5.
                return new Vec3(from.f_82479_, y + solid, from.f_82481_);
            }
        }
        return null;
    }

    /** Whether a body could fit at the point. */
    private static boolean isClear(ServerLevel level, Vec3 at, boolean clippedIn) {
        // The 0.001 lift keeps the block being stood on from counting as a collision with the
        // body.
        AABB body = new AABB(at.f_82479_ - HALF_WIDTH, at.f_82480_ + 0.001, at.f_82481_ - HALF_WIDTH,
                at.f_82479_ + HALF_WIDTH, at.f_82480_ + HEIGHT, at.f_82481_ + HALF_WIDTH);
        // The body must collide with nothing and overlap no harmful block.
        return level.m_45772_(body)
                && BlockPos.m_121921_(body).noneMatch(pos -> harmful(level.m_8055_(pos), clippedIn));
    }

    /** What a body cannot be set down on or in. */
    private static boolean harmful(BlockState state, boolean clippedIn) {
        return state.m_60819_().m_205070_(FluidTags.f_13132_)
                || state.m_204336_(BlockTags.f_13076_)
                || state.m_204336_(BlockTags.f_13087_)
                || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_)
                // Powder snow counts as harmful unless it may be stood on.
                || (!clippedIn && state.m_60713_(Blocks.f_152499_));
    }

    /** The offsets around a point, gathered and sorted once. */
    private static List<int[]> nearby() {
        List<int[]> all = new ArrayList<>();
        for (int x = -AROUND; x <= AROUND; x++) {
            for (int z = -AROUND; z <= AROUND; z++) {
                all.add(new int[] {x, z});
            }
        }
        // Squared distance is enough for ordering. The sort is stable, so ties keep the x-then-z
        // order of the loops.
        all.sort(Comparator.comparingInt(aside -> aside[0] * aside[0] + aside[1] * aside[1]));
        // The list is copied to an unmodifiable one, so the shared order cannot change.
        return List.copyOf(all);
    }
}
