// Stand-in for Minecraft's LevelReader: reads of a level beyond single blocks (chunks, heights, light, biomes, room).
package net.minecraft.world.level;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockAndTintGetter {
    /** Whether the chunk at these chunk coordinates is loaded. */
    boolean m_7232_(int chunkX, int chunkZ);

    /** The chunk at these chunk coordinates, loading it if it is not. */
    ChunkAccess m_6325_(int chunkX, int chunkZ);

    /** The y one above the highest block of the column that the heightmap type counts; the bottom if none. */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** The light of the given kind at a position, 0 to 15. */
    int m_45517_(LightLayer layer, BlockPos pos);

    Holder<Biome> m_204166_(BlockPos pos);

    /** The entities whose boxes meet the box, other than the one given; removed ones are left out. */
    List<Entity> m_6249_(@Nullable Entity except, AABB box, java.util.function.Predicate<? super Entity> test);

    default boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** Whether every chunk in the rectangle spanned by the two positions is loaded. */
    default boolean m_46832_(BlockPos from, BlockPos to) {
        int x0 = Math.min(from.m_123341_(), to.m_123341_()) >> 4;
        int x1 = Math.max(from.m_123341_(), to.m_123341_()) >> 4;
        int z0 = Math.min(from.m_123343_(), to.m_123343_()) >> 4;
        int z1 = Math.max(from.m_123343_(), to.m_123343_()) >> 4;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!m_7232_(x, z)) return false;
            }
        }
        return true;
    }

    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** Whether the box meets no block's collision shape. */
    default boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }

    /** Whether the entity's box meets no block nor any entity others collide with. */
    default boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    /**
     * Whether the box meets no block collision shape and no entity others collide with (other than the
     * entity itself and whatever it rides or carries).
     */
    default boolean m_45756_(@Nullable Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        // A block's shape may reach a little past its own cell (fences), so the cells one below are looked at too.
        int x0 = (int) Math.floor(box.f_82288_) - 1;
        int y0 = (int) Math.floor(box.f_82289_) - 1;
        int z0 = (int) Math.floor(box.f_82290_) - 1;
        int x1 = (int) Math.floor(box.f_82291_);
        int y1 = (int) Math.floor(box.f_82292_);
        int z1 = (int) Math.floor(box.f_82293_);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    BlockPos at = new BlockPos(x, y, z);
                    BlockState state = m_8055_(at);
                    if (state.m_60795_()) continue;
                    VoxelShape shape = state.m_60742_(this, at, context);
                    for (AABB part : shape.m_83299_()) {
                        if (part.m_82386_(x, y, z).m_82381_(box)) return false;
                    }
                }
            }
        }
        // No world border check here; in Minecraft a box crossing the border counts as obstructed
        // for an entity.
        return m_6249_(entity, box, other -> other.m_5829_()
                && (entity == null || other.m_20202_() != entity && entity.m_20202_() != other)).isEmpty();
    }
}
