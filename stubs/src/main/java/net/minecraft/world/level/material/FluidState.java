// Stand-in for Minecraft's FluidState: the fluid in a block; the stand-in knows only still sources and no fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    /** How high a source stands: eight ninths of a block, as the game has it. */
    private static final float SOURCE_HEIGHT = 8.0F / 9.0F;

    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** Whether this is a source; every fluid state here is. */
    public boolean m_76170_() {
        // Every state other than the empty one counts as a source in this stub, since it has no
        // flowing states; in Minecraft a flowing water or lava state is not a source.
        return !m_76178_();
    }

    /** How high the fluid stands in its block: to the top when the same fluid lies above. */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        if (m_76178_()) return 0.0F;
        return level.m_6425_(pos.m_7494_()).fluid == fluid ? 1.0F : SOURCE_HEIGHT;
    }

    /** Whether the fluid is in the tag. */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return tag.contains(fluid);
    }

    /** The block that stands for this fluid state. */
    public BlockState m_76188_() {
        return fluid.legacyBlock();
    }

    @Override
    public String toString() {
        return "FluidState{" + BuiltInRegistries.f_257020_.m_7981_(fluid) + "}";
    }
}
