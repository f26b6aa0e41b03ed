// Stand-in for Minecraft's EmptyLevelChunk: a chunk with nothing in it, standing in where no real chunk is.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class EmptyLevelChunk extends LevelChunk {
    /** An empty chunk at the position of the level; the stand-in's empty chunk keeps no biome of its own. */
    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(level, pos);
    }

    /** Air everywhere, whatever the level holds. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        // This gives plain air, while Minecraft's empty chunk gives void air.
        return Blocks.f_50016_.m_49966_();
    }

    /** No block in any column: one below the bottom. */
    @Override
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return level.m_141937_() - 1;
    }
}
