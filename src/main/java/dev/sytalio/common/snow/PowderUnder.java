package dev.sytalio.common.snow;

import dev.sytalio.snow.PowderColumn;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * How much loose powder lies under a point, for sinking into it.
 */
public final class PowderUnder {

    private PowderUnder() {}

    /**
     * How many blocks of exposed powder lie below a point, at most one. What counts as exposed
     * powder is {@link PowderColumn}'s.
     */
    public static double depth(Level level, double x, double y, double z) {
        // The small lift makes a point just under a block edge count as that block. For example, y
        // 2.995 becomes 3 rather than 2.
        SnowStacks.Stack stack =
                SnowStacks.near(level, Mth.m_14107_(x), Mth.m_14107_(z),
                        Mth.m_14107_(y + 0.01));
        if (stack == null) {
            return 0;
        }
        List<PowderColumn.Layer> layers = new ArrayList<>();
        // One layer per block, bottom to top. Blocks that are not slope snow give their eighths
        // with no powder.
        for (int i = 0; i < stack.blocks(); i++) {
            BlockState state = level.m_8055_(new BlockPos(stack.bottom()).m_6630_(i));
            layers.add(SnowWorld.isSnow(state)
                    ? new PowderColumn.Layer(
                            state.m_61143_(SlopeSnowBlock.LAYERS),
                            state.m_61143_(SlopeSnowBlock.POWDER))
                    : new PowderColumn.Layer(SnowStacks.eighths(state), 0));
        }
        // Eighths become blocks, capped at one. For example, 4 eighths give 0.5 and 13 give 1.
        return Math.min(1, PowderColumn.exposed(layers) / 8.0);
    }
}
