// Stand-in for Minecraft's ClipContext: a ray through the level, and which block shapes and fluids stop it.
package net.minecraft.world.level;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collision;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collision = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    Vec3 from() {
        return from;
    }

    Vec3 to() {
        return to;
    }

    /** The boxes of the block that stop the ray, relative to the block. */
    List<AABB> blockBoxes(BlockState state, BlockGetter level, BlockPos pos) {
        var owner = state.m_60734_();
        return (switch (block) {
            case COLLIDER -> owner.m_5939_(state, level, pos, collision);
            case OUTLINE -> owner.m_5940_(state, level, pos, collision);
            case VISUAL -> owner.m_5909_(state, level, pos, collision);
        }).m_83299_();
    }

    /** The box of the fluid that stops the ray, relative to the block; none when this fluid lets it through. */
    List<AABB> fluidBoxes(FluidState state, BlockGetter level, BlockPos pos) {
        boolean stops = switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> state.m_76170_();
            case ANY -> !state.m_76178_();
        };
        return stops ? List.of(new AABB(0, 0, 0, 1, state.m_76155_(level, pos), 1)) : List.of();
    }

    /** Which shape of a block stops the ray. */
    public enum Block {
        COLLIDER, OUTLINE, VISUAL
    }

    /** Which fluids stop the ray. */
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY
    }
}
