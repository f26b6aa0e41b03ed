// Stand-in for Minecraft's Fluid: a kind of fluid; its own state is its still source.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState m_76145_() {
        return defaultState;
    }

    /** The block a state of this fluid stands as: air unless the fluid has a block. */
    BlockState legacyBlock() {
        return Blocks.f_50016_.m_49966_();
    }
}
