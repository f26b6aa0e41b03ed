// Stand-in for Minecraft's ChunkAccess: a 16 by 16 column of a level, read from the level's stored blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    protected final Level level;
    private final ChunkPos pos;

    protected ChunkAccess(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    /** The y of the highest block of the column that the heightmap type counts (x and z are taken within the
     *  chunk); one below the bottom when there is none. */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return level.m_6924_(type, pos.m_45604_() + (x & 15), pos.m_45605_() + (z & 15)) - 1;
    }

    /** How many 16-high sections the chunk is made of. */
    public int m_151559_() {
        return level.m_141928_() >> 4;
    }

    /** The section y (block y divided by 16) of the section at the index, counted from the bottom. */
    public int m_151568_(int index) {
        return SectionPos.m_123171_(level.m_141937_()) + index;
    }

    /** The section at the index, counted from the bottom. */
    public LevelChunkSection m_183278_(int index) {
        // Each call makes a new view over the level, unlike Minecraft, which returns the section
        // the chunk stores.
        return new LevelChunkSection(level, pos, m_151568_(index));
    }
}
