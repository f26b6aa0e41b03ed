// Stand-in for Minecraft's LevelChunkSection: a 16 by 16 by 16 cube of a chunk, read from the level's stored blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int baseX;
    private final int baseY;
    private final int baseZ;

    LevelChunkSection(Level level, ChunkPos chunk, int sectionY) {
        this.level = level;
        this.baseX = chunk.m_45604_();
        this.baseY = sectionY << 4;
        this.baseZ = chunk.m_45605_();
    }

    /** The state at x, y and z within the section (0 to 15 each). */
    public BlockState m_62982_(int x, int y, int z) {
        return level.m_8055_(new BlockPos(baseX + x, baseY + y, baseZ + z));
    }

    /** Whether nothing but air is stored in the section. */
    public boolean m_188008_() {
        return !m_63002_(state -> !state.m_60795_());
    }

    /** Whether some state in the section passes the test (air counts when the section is not full). */
    public boolean m_63002_(Predicate<BlockState> test) {
        int stored = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (BlockState state : level.column(baseX + x, baseZ + z).subMap(baseY, baseY + 16).values()) {
                    stored++;
                    if (test.test(state)) return true;
                }
            }
        }
        return stored < 16 * 16 * 16 && test.test(Blocks.f_50016_.m_49966_());
    }
}
