/*
 * Turns the live blocks of a tile's 8 by 8 chunk area into per-column heights, map colours and
 * optional canopy data, with heights kept in eighths of a block. sample walks each chunk the level
 * returns and calls column for every block column in it, then marks that chunk known in the tile.
 * column finds the surface, looks under leaf canopies for the ground and adds snow layers to the
 * height. It then uses colour, which shades water by how deep it is.
 */
package dev.sytalio.common.trail;

import dev.sytalio.common.snow.SnowStacks;
import dev.sytalio.trail.TerrainTile;
import dev.sytalio.trail.TileGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/** Reads live terrain into terrain tiles. Server only. */
public final class TerrainSampler {
    private TerrainSampler() {}

    /** Samples every loaded chunk of {@code place}'s 8 by 8 chunks, returns how
     * many chunks were sampled. */
    public static int sample(ServerLevel level, TileGrid.Tile place, TerrainTile tile) {
        int sampled = 0;
        for (int cz = 0; cz < TerrainTile.CHUNKS_ACROSS; cz++) {
            for (int cx = 0; cx < TerrainTile.CHUNKS_ACROSS; cx++) {
                // Chunk coordinates are the tile position times CHUNKS_ACROSS plus the offset, so
                // with 8 across, tile (1, -1) covers chunk x 8 to 15 and chunk z -8 to -1.
                LevelChunk chunk = level.m_7726_()
                    .m_7131_(place.x() * TerrainTile.CHUNKS_ACROSS + cx,
                        place.z() * TerrainTile.CHUNKS_ACROSS + cz);
                // A null chunk is skipped and left unmarked, so it counts neither toward the
                // return value nor in the tile's known chunks.
                if (chunk == null) continue;
                // Every block column of the chunk maps to one cell of the 128-wide tile.
                for (int sz = 0; sz < TerrainTile.SAMPLES_PER_CHUNK_SIDE; sz++) {
                    for (int sx = 0; sx < TerrainTile.SAMPLES_PER_CHUNK_SIDE; sx++) {
                        int x = chunk.m_7697_().m_45604_() + sx;
                        int z = chunk.m_7697_().m_45605_() + sz;
                        // Rows run along z: cell = (cz*side + sz) * SAMPLES_PER_TILE + cx*side +
                        // sx. With 16 samples per chunk side and 128 per row, cx 2, cz 1, sx 3 and
                        // sz 4 give 20*128 + 35 = 2595.
                        int index = (cz * TerrainTile.SAMPLES_PER_CHUNK_SIDE + sz) * TileGrid.SAMPLES_PER_TILE
                                + cx * TerrainTile.SAMPLES_PER_CHUNK_SIDE + sx;
                        column(level, chunk, x, z, tile, index);
                    }
                }
                // The chunk is marked only after all of its columns are written, and only for
                // chunks actually read.
                tile.markKnown(cx, cz);
                sampled++;
            }
        }
        return sampled;
    }

    private static void column(Level level, LevelChunk chunk, int x, int z, TerrainTile tile, int index) {
        int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x, z);
        // A column with nothing at or above the level's m_141937_ bound is stored at that bound
        // times 8, with colour 0 and no canopy.
        if (top < level.m_141937_()) {
            tile.set(index, level.m_141937_() * 8, (byte) 0);
            return;
        }

        // Under leaves the terrain is the ground below the canopy.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, top, z);
        int ground = top;
        int leavesBottom = top;
        boolean leaves = chunk.m_8055_(at).m_204336_(BlockTags.f_13035_);
        if (leaves) {
            // Walks down from top to find the lowest block of the unbroken run of leaf-tagged
            // blocks.
            while (leavesBottom - 1 >= level.m_141937_()
                && chunk.m_8055_(at.m_142448_(leavesBottom - 1)).m_204336_(BlockTags.f_13035_)) {
                leavesBottom--;
            }
            // Step down through leaves and open, dry blocks to the ground.
            ground = leavesBottom - 1;
            // A block is open when it fails m_280555_ and its fluid state is empty. Leaf blocks
            // are passed as well, so gaps and further leaves under the canopy are all skipped.
            while (ground >= level.m_141937_()) {
                BlockState below = chunk.m_8055_(at.m_142448_(ground));
                boolean open = !below.m_280555_() && below.m_60819_().m_76178_();
                if (!open && !below.m_204336_(BlockTags.f_13035_)) break;
                ground--;
            }
            // Reaching the bottom bound means nothing solid lies under the leaves, so the canopy
            // is dropped and top itself becomes the surface.
            if (ground < level.m_141937_()) {
                // Floating canopy, no ground beneath it
                leaves = false;
                ground = top;
            }
        }
        byte canopyColour = 0;
        if (leaves) {
            // The canopy colour comes from the top leaf block, or from snow lying on it.
            canopyColour = colour(level, chunk, canopySeen(chunk, x, top, z), x, top, z);
        }
        int base = leaves ? ground : top;

        // Snow layers add their eighths to the height of the column.
        at.m_142448_(base);
        BlockState surface = chunk.m_8055_(at);
        BlockState above = chunk.m_8055_(at.m_142448_(base + 1));
        BlockState seen;
        int height;
        // Snow on the block above base is checked first. For base 64 with 3 eighths above, the
        // height is 65*8 + 3 = 523. A block with its own eighths gives 64*8 + own. Otherwise it is
        // a full block, 65*8 = 520.
        int eighths = SnowStacks.eighths(above);
        if (eighths > 0) {
            seen = above;
            height = (base + 1) * 8 + eighths;
        } else {
            seen = surface;
            int own = SnowStacks.eighths(surface);
            height = own > 0
                ? base * 8 + own
                : (base + 1) * 8;
        }
        tile.set(index, height, colour(level, chunk, seen, x, base, z));
        if (leaves) {
            // The gap counts the blocks between the ground and the lowest leaf, and the thickness
            // counts the leaf layers. For top 80, leaves down to 77 and ground 70, the gap is 77 -
            // 71 = 6 and the thickness is 4.
            tile.setCanopy(index, leavesBottom - (base + 1), (top - leavesBottom) + 1, canopyColour);
        }
    }

    /**
     * Returns the state above top when it carries snow eighths, and otherwise the block at top.
     */
    private static BlockState canopySeen(LevelChunk chunk, int x, int top, int z) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, top + 1, z);
        BlockState above = chunk.m_8055_(at);
        return SnowStacks.eighths(above) > 0 ? above : chunk.m_8055_(at.m_142448_(top));
    }

    /**
     * Maps a state to a packed map colour byte at NORMAL brightness. Water states, matched by
     * fluid tag f_13131_ or block f_49990_, instead use MapColor f_283864_, shaded by counting
     * water blocks downward from top.
     */
    private static byte colour(Level level, LevelChunk chunk, BlockState state, int x, int top, int z) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, top, z);
        if (state.m_60819_().m_205070_(FluidTags.f_13131_) || state.m_60713_(Blocks.f_49990_)) {
            // Depth of the water column, deep water reads darker.
            int depth = 0;
            while (depth < 12 && top - depth > level.m_141937_()
                && chunk.m_8055_(at.m_142448_(top - depth)).m_60819_().m_205070_(FluidTags.f_13131_)) {
                depth++;
            }
            // Depth counts at most 12 blocks and stops above the level's bound. A depth of 0 to 2
            // reads HIGH, 3 to 5 NORMAL, and 6 or more LOW, so a column of 4 water blocks gives
            // NORMAL.
            MapColor.Brightness brightness = depth <= 2 ? MapColor.Brightness.HIGH
                : depth <= 5 ? MapColor.Brightness.NORMAL : MapColor.Brightness.LOW;
            return MapColor.f_283864_.m_284523_(brightness);
        }
        MapColor mapColor = state.m_284242_(level, at.m_142448_(top));
        return mapColor.m_284523_(MapColor.Brightness.NORMAL);
    }
}
