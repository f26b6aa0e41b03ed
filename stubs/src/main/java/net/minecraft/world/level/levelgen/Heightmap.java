// Stand-in for Minecraft's Heightmap: which blocks count when a level is asked for the top of a column.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /** The kinds of column top. */
    public enum Types {
        /** Any block that is not air. */
        WORLD_SURFACE(state -> !state.m_60795_()),
        /** Blocks that stop movement, and fluids. */
        MOTION_BLOCKING(state -> state.m_280555_() || !state.m_60819_().m_76178_());

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        /** Whether the state counts as part of the column for this kind. */
        public boolean counts(BlockState state) {
            return counts.test(state);
        }
    }
}
