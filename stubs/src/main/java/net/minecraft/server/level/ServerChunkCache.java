// Stand-in for Minecraft's ServerChunkCache: answers which chunks of a server level are loaded.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk at these chunk coordinates if it is loaded; null if not (it is not loaded by asking). */
    @Nullable
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.loadedChunk(chunkX, chunkZ);
    }
}
