// Stand-in for Minecraft's LeavesBlock: leaves, which may be marked persistent (placed, so they never decay).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LeavesBlock extends Block {
    /** PERSISTENT: placed by a player, so the leaves stay without a log. */
    public static final BooleanProperty f_54419_ = BooleanProperty.m_61465_("persistent");

    public LeavesBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_54419_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Only persistent exists here, while vanilla leaves also have distance and waterlogged
        // properties and decay on random ticks.
        builder.m_61104_(f_54419_);
    }

    /** Mobs do not spawn on leaves (in the game only ocelots and parrots do, and neither is here). */
    @Override
    public boolean isValidSpawn(BlockState state, BlockGetter level, BlockPos pos, SpawnPlacements.Type type,
                                EntityType<?> entityType) {
        return false;
    }
}
