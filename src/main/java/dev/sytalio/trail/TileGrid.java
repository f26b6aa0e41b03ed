package dev.sytalio.trail;

import java.util.ArrayList;
import java.util.List;

/**
 * Which tile of the terrain grid a block is in, and the tiles a map needs.
 *
 * <p>A tile is {@value SAMPLES_PER_TILE}×{@value SAMPLES_PER_TILE} samples, one every
 * {@value BLOCKS_PER_SAMPLE} block, so {@value BLOCKS_PER_TILE} blocks a side.</p>
 */
public final class TileGrid {

    /** Blocks between two samples, along one axis. */
    public static final int BLOCKS_PER_SAMPLE = 1;
    /**
     * Row-major with 128 to a row, matching TerrainTile.chunkOfSample.
     */
    public static final int SAMPLES_PER_TILE = 128;
    public static final int BLOCKS_PER_TILE = BLOCKS_PER_SAMPLE * SAMPLES_PER_TILE;

    /** The most tiles a map covers along each axis. */
    public static final int MAX_TILES_ACROSS = 16;

    private TileGrid() {
    }

    /** The tile holding this block coordinate. Floored, so it is negative-safe. */
    public static int tileOf(int block) {
        // Example: block −1 is in tile −1 and block 128 in tile 1. Plain division would put −1 in
        // tile 0.
        return Math.floorDiv(block, BLOCKS_PER_TILE);
    }

    /**
     * The index of a block's sample within its tile, row-major.
     */
    public static int sampleIndex(int blockX, int blockZ) {
        // floorMod keeps the offset in [0, 128), so block −1 maps to column 127.
        int x = Math.floorMod(blockX, BLOCKS_PER_TILE) / BLOCKS_PER_SAMPLE;
        int z = Math.floorMod(blockZ, BLOCKS_PER_TILE) / BLOCKS_PER_SAMPLE;
        return z * SAMPLES_PER_TILE + x;
    }

    /**
     * The block coordinate a sample row or column of the given tile stands for.
     */
    public static int sampleBlock(int tile, int sample) {
        // Inverse of tileOf with sampleIndex: tile −1, sample 127 gives block −1.
        return tile * BLOCKS_PER_TILE + sample * BLOCKS_PER_SAMPLE;
    }

    /**
     * The tiles covering the bounding box of a set of map points, padded by {@code marginBlocks},
     * row by row. Along an axis wider than {@value MAX_TILES_ACROSS} tiles, only a centred window of
     * that many is kept.
     */
    public static List<Tile> tilesFor(List<Point> points, int marginBlocks) {
        // Without this, the sentinel extremes below would make a bogus box.
        if (points.isEmpty()) return List.of();

        // A negative margin counts as none.
        int margin = Math.max(0, marginBlocks);
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Point point : points) {
            minX = Math.min(minX, point.x());
            maxX = Math.max(maxX, point.x());
            minZ = Math.min(minZ, point.z());
            maxZ = Math.max(maxZ, point.z());
        }

        int[] xs = span(tileOf(minX - margin), tileOf(maxX + margin));
        int[] zs = span(tileOf(minZ - margin), tileOf(maxZ + margin));

        List<Tile> tiles = new ArrayList<>();
        // z is the outer loop, so tiles come row by row.
        for (int z = zs[0]; z <= zs[1]; z++) {
            for (int x = xs[0]; x <= xs[1]; x++) {
                tiles.add(new Tile(x, z));
            }
        }

        return tiles;
    }

    /**
     * The points within {@code radius} blocks of {@code centre} horizontally, the edge included.
     * Compared as squared distances in longs, so no roots and no overflow.
     */
    public static List<Point> near(List<Point> points, Point centre, int radius) {
        // Squared in long: a radius of 50000 squared would overflow an int.
        long limit = (long) radius * radius;
        List<Point> kept = new ArrayList<>();
        for (Point point : points) {
            long dx = (long) point.x() - centre.x();
            long dz = (long) point.z() - centre.z();
            // Only x and z count; height is ignored.
            if (dx * dx + dz * dz <= limit) kept.add(point);
        }

        return kept;
    }

    /**
     * A tile-coordinate range, cut to a centred window of {@value MAX_TILES_ACROSS} tiles if it is
     * wider than that.
     */
    private static int[] span(int from, int to) {
        int across = to - from + 1;
        if (across <= MAX_TILES_ACROSS) return new int[] { from, to };

        // Example: tiles 0 to 20 (21 across) keep 2 to 17, dropping two from the low end and three
        // from the high end.
        int start = from + (across - MAX_TILES_ACROSS) / 2;
        return new int[] { start, start + MAX_TILES_ACROSS - 1 };
    }

    /**
     * @param x tile x, as {@link #tileOf} gives it
     * @param z tile z, as {@link #tileOf} gives it
     */
    public record Tile(int x, int z) {
    }

}
