// Stand-in for Minecraft's BlockGetter: anything blocks, fluids and block entities can be read from by position.
package net.minecraft.world.level;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    /** How many blocks high the readable space is. */
    int m_141928_();

    /** The lowest y that holds blocks. */
    int m_141937_();

    /** One above the highest y that holds blocks. */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    /**
     * How high above the bottom of the position something standing there rests: the top of the collision shape
     * there, or, where that is empty, how far the shape below reaches up into the position. Negative infinity
     * when there is nothing to stand on.
     */
    default double m_45573_(BlockPos pos) {
        VoxelShape here = m_8055_(pos).m_60812_(this, pos);
        if (!here.m_83281_()) return here.m_83297_(Direction.Axis.Y);
        BlockPos below = pos.m_7495_();
        VoxelShape under = m_8055_(below).m_60812_(this, below);
        double top = under.m_83281_() ? Double.NEGATIVE_INFINITY : under.m_83297_(Direction.Axis.Y);
        return top >= 1.0 ? top - 1.0 : Double.NEGATIVE_INFINITY;
    }

    /** Follows the ray block by block and answers where it first meets a shape or fluid that stops it. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from();
        Vec3 to = context.to();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        // How far along the ray (0 to 1) the next crossing into a neighbouring block lies on each axis.
        double nextX = stepX == 0 ? Double.POSITIVE_INFINITY : ((stepX > 0 ? x + 1 : x) - from.f_82479_) / dx;
        double nextY = stepY == 0 ? Double.POSITIVE_INFINITY : ((stepY > 0 ? y + 1 : y) - from.f_82480_) / dy;
        double nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY : ((stepZ > 0 ? z + 1 : z) - from.f_82481_) / dz;
        double acrossX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double acrossY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double acrossZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipIn(context, pos);
            if (hit != null) return hit;
            double next = Math.min(nextX, Math.min(nextY, nextZ));
            if (next > 1.0) break;
            if (next == nextX) {
                x += stepX;
                nextX += acrossX;
            } else if (next == nextY) {
                y += stepY;
                nextY += acrossY;
            } else {
                z += stepZ;
                nextZ += acrossZ;
            }
        }
        Direction facing = Direction.UP;
        double best = Double.NEGATIVE_INFINITY;
        for (Direction direction : Direction.values()) {
            double along = -(dx * direction.m_122429_() + dy * direction.m_122430_() + dz * direction.m_122431_());
            if (along > best) {
                best = along;
                facing = direction;
            }
        }
        return BlockHitResult.m_82426_(to, facing, BlockPos.m_274446_(to));
    }

    /** The nearer of the block's and the fluid's hit inside one position, or null. */
    @Nullable
    private BlockHitResult clipIn(ClipContext context, BlockPos pos) {
        BlockState state = m_8055_(pos);
        List<AABB> blockBoxes = context.blockBoxes(state, this, pos);
        BlockHitResult block = blockBoxes.isEmpty() ? null : AABB.m_82342_(blockBoxes, context.from(), context.to(), pos);
        List<AABB> fluidBoxes = context.fluidBoxes(m_6425_(pos), this, pos);
        BlockHitResult fluid = fluidBoxes.isEmpty() ? null : AABB.m_82342_(fluidBoxes, context.from(), context.to(), pos);
        if (block == null) return fluid;
        if (fluid == null) return block;
        Vec3 start = context.from();
        return block.m_82450_().m_82557_(start) <= fluid.m_82450_().m_82557_(start) ? block : fluid;
    }
}
