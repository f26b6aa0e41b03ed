// Stand-in for Minecraft's SaplingBlock: a young tree on the ground, with its growth stage (it does not grow here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SaplingBlock extends BushBlock {
    /** STAGE: 0 for a new sapling, 1 once it is ready to grow. */
    public static final IntegerProperty f_55973_ = IntegerProperty.m_61631_("stage", 0, 1);

    public SaplingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_55973_);
    }
}
