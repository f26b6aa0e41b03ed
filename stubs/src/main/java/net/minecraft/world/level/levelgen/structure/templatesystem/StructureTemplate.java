// Stand-in for Minecraft's StructureTemplate: blocks (with their block entities' data) copied from a box of a level and placed elsewhere.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    /** One copied block: where it lies from the template's corner, its state, and its block entity's data. */
    private record Info(BlockPos pos, BlockState state, @Nullable CompoundTag data) {
    }

    private final List<Info> blocks = new ArrayList<>();

    /**
     * Copies the blocks of the box of the size whose lowest corner is at the origin, except those of the ignored
     * block. The stand-in's templates keep no entities, so the entities flag is not used.
     */
    public void m_163802_(Level level, BlockPos origin, Vec3i size, boolean withEntities, @Nullable Block ignored) {
        blocks.clear();
        if (size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) return;
        BlockPos far = origin.m_7918_(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1);
        for (BlockPos pos : BlockPos.m_121940_(origin, far)) {
            BlockState state = level.m_8055_(pos);
            if (ignored != null && state.m_60713_(ignored)) continue;
            BlockEntity entity = level.m_7702_(pos);
            BlockPos relative = new BlockPos(pos.m_123341_() - origin.m_123341_(),
                    pos.m_123342_() - origin.m_123342_(), pos.m_123343_() - origin.m_123343_());
            // Copied blocks keep box order here, while Minecraft's template puts full blocks
            // first, then blocks with block entity data, then the rest, so placing sets them in
            // that order.
            blocks.add(new Info(relative, state, entity == null ? null : entity.m_187482_()));
        }
    }

    /**
     * Sets the copied blocks with the flags, turned by the settings' rotation about the template's corner and
     * moved to the position; each block entity made there loads the copied data. The second position and the
     * random are not used by the stand-in.
     *
     * @return whether there was anything to place
     */
    public boolean m_230328_(LevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        Rotation rotation = settings.rotation;
        for (Info info : blocks) {
            BlockPos at = turn(info.pos(), rotation).m_7918_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            level.m_7731_(at, info.state().m_60717_(rotation), flags);
            if (info.data() != null) {
                BlockEntity entity = level.m_7702_(at);
                if (entity != null) {
                    CompoundTag data = info.data().m_6426_();
                    data.m_128405_("x", at.m_123341_());
                    data.m_128405_("y", at.m_123342_());
                    data.m_128405_("z", at.m_123343_());
                    entity.m_142466_(data);
                    entity.m_6596_();
                }
            }
        }
        return true;
    }

    /** The position turned about the origin by the rotation (clockwise seen from above). */
    private static BlockPos turn(BlockPos pos, Rotation rotation) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            default -> pos;
        };
    }
}
