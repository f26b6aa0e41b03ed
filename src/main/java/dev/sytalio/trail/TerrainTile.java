package dev.sytalio.trail;

import java.util.Arrays;

/**
 * One tile of the terrain grid: 128×128 samples stored row-major, made of
 * {@value CHUNKS_ACROSS}×{@value CHUNKS_ACROSS} chunks of {@value SAMPLES_PER_CHUNK_SIDE} samples a
 * side.
 *
 * <p>Each sample has a height and a colour, plus a canopy pair: the packed gap and thickness of the
 * canopy over the column, and its colour. One bit per chunk records which chunks have been
 * measured.</p>
 */
public final class TerrainTile {

    public static final int CHUNKS_ACROSS = 8;
    public static final int SAMPLES_PER_CHUNK_SIDE = 16;
    /**
     * 8 × 16 × 8 × 16 = 16384 samples. The 64 chunks fill the known bitmask exactly.
     */
    public static final int SAMPLES = CHUNKS_ACROSS * SAMPLES_PER_CHUNK_SIDE * CHUNKS_ACROSS * SAMPLES_PER_CHUNK_SIDE;

    private final short[] heights;
    private final byte[] colours;

    // the canopy channels; 0 means no canopy over the column
    private final short[] canopy;
    private final byte[] canopyColours;

    // one bit per chunk of this tile, chunkZ * 8 + chunkX
    private long known;

    /**
     * Held and returned as given; nothing in this class changes it except version(long).
     */
    private long version;

    public TerrainTile() {
        this(new short[SAMPLES], new byte[SAMPLES], 0, 0);
    }

    public TerrainTile(short[] heights, byte[] colours, long known, long version) {
        // The canopy starts empty for every column.
        this(heights, colours, new short[SAMPLES], new byte[SAMPLES], known, version);
    }

    public TerrainTile(short[] heights, byte[] colours, short[] canopy, byte[] canopyColours, long known, long version) {
        if (canopy.length != SAMPLES || canopyColours.length != SAMPLES) {
            throw new IllegalArgumentException("a tile has " + SAMPLES + " canopy samples, not " + canopy.length);
        }

        if (heights.length != SAMPLES || colours.length != SAMPLES) {
            throw new IllegalArgumentException("a tile has " + SAMPLES + " samples, not " + heights.length + " and " + colours.length);
        }

        // The arrays are kept, not copied, so this tile and the caller share every write. copy()
        // gives an independent tile.
        this.heights = heights;
        this.colours = colours;
        this.canopy = canopy;
        this.canopyColours = canopyColours;
        this.known = known;
        this.version = version;
    }

    public static int chunkOfSample(int sampleIndex) {
        // samples are row-major, 128 to a row
        int x = sampleIndex % (SAMPLES_PER_CHUNK_SIDE * CHUNKS_ACROSS);
        int z = sampleIndex / (SAMPLES_PER_CHUNK_SIDE * CHUNKS_ACROSS);
        // Example: sample 130 is column 2 of row 1, so chunk 0. Sample 16 is in chunk 1, and
        // sample 2048 (row 16) is in chunk 8.
        return (z / SAMPLES_PER_CHUNK_SIDE) * CHUNKS_ACROSS + (x / SAMPLES_PER_CHUNK_SIDE);
    }

    public int height(int sampleIndex) {
        return heights[sampleIndex];
    }

    public byte colour(int sampleIndex) {
        return colours[sampleIndex];
    }

    public void set(int sampleIndex, int heightEighths, byte colour) {
        // The short cast keeps only the low 16 bits of the height.
        heights[sampleIndex] = (short) heightEighths;
        colours[sampleIndex] = colour;
        // remeasuring a column clears its canopy
        canopy[sampleIndex] = 0;
        canopyColours[sampleIndex] = 0;
    }

    /**
     * The canopy over this column and its colour. The gap goes in the high byte and the thickness in
     * the low one, both clamped to 0–255. Thickness is never stored as 0, which is what lets
     * {@link #hasCanopy} tell a column with a canopy from one without.
     */
    public void setCanopy(int sampleIndex, int gap, int thickness, byte colour) {
        // Example: gap 300 with thickness 0 packs as 0xFF01, both parts clamped.
        canopy[sampleIndex] = (short) ((Math.min(0xFF, Math.max(0, gap)) << 8)
            | Math.min(0xFF, Math.max(1, thickness)));
        canopyColours[sampleIndex] = colour;
    }

    public boolean hasCanopy(int sampleIndex) {
        return canopy[sampleIndex] != 0;
    }

    public int canopyGap(int sampleIndex) {
        // The mask undoes the sign extension of a short whose gap is 128 or more.
        return (canopy[sampleIndex] >> 8) & 0xFF;
    }

    public int canopyThickness(int sampleIndex) {
        return canopy[sampleIndex] & 0xFF;
    }

    public byte canopyColour(int sampleIndex) {
        return canopyColours[sampleIndex];
    }

    public void markKnown(int chunkX, int chunkZ) {
        // chunkX and chunkZ must each be 0 to 7. Java masks the shift to 0–63, so other values set
        // some other chunk's bit.
        known |= 1L << (chunkZ * CHUNKS_ACROSS + chunkX);
    }

    public boolean knows(int chunkX, int chunkZ) {
        return (known & (1L << (chunkZ * CHUNKS_ACROSS + chunkX))) != 0;
    }

    public long known() {
        return known;
    }

    public int knownChunks() {
        return Long.bitCount(known);
    }

    public boolean blank() {
        return known == 0;
    }

    public boolean complete() {
        // −1L has all 64 bits set, so every chunk has been measured.
        return known == -1L;
    }

    public long version() {
        return version;
    }

    public void version(long version) {
        this.version = version;
    }

    /**
     * The live array: writes through it skip set's clearing of the canopy.
     */
    public short[] heights() {
        return heights;
    }

    public byte[] colours() {
        return colours;
    }

    public short[] canopy() {
        return canopy;
    }

    public byte[] canopyColours() {
        return canopyColours;
    }

    public TerrainTile copy() {
        return new TerrainTile(
            Arrays.copyOf(heights, SAMPLES), Arrays.copyOf(colours, SAMPLES),
            Arrays.copyOf(canopy, SAMPLES), Arrays.copyOf(canopyColours, SAMPLES), known, version
        );
    }

}
