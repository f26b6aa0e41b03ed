/*
 * Builds a 3D relief map from client terrain tiles that cover a set of trails, lifts, the reader's
 * position and an optional board position, and draws it. The constructor gathers all those
 * positions and asks TileGrid for covering 128-block tiles. It downsamples them to at most
 * MAX_CELLS cells per side, averages heights per cell, shifts them so the lowest known cell sits
 * at zero, and scales them by RELIEF. It then fills three static vertex buffers in a fixed order:
 * terrain, canopy, then an overlay that needs the scene lines and bounds that collect computes
 * first. select rebuilds only the overlay, draw renders whichever buffers exist, and close
 * releases them.
 */
package dev.sytalio.client.trail;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.sytalio.client.lift.ClientLifts;
import dev.sytalio.net.trail.TrailsPacket;
import dev.sytalio.trail.MapCamera;
import dev.sytalio.trail.Palette;
import dev.sytalio.trail.Point;
import dev.sytalio.trail.Ribbon;
import dev.sytalio.trail.TerrainTile;
import dev.sytalio.trail.TileGrid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.MapColor;

import org.joml.Matrix4f;

/**
 * Client-side 3D scene of the trail map: the terrain, the tree canopy and an
 * overlay of trails and lifts, each held in its own vertex buffer.
 */
final class MapScene implements AutoCloseable {

    /**
     * Vertical exaggeration applied to every height above the lowest known cell, both in the grid
     * and in local().
     */
    static final float RELIEF = 1.2F;
    /**
     * Upper bound on grid cells along the longer side; the constructor picks step = ceil(longer
     * span / MAX_CELLS), so ceil(span / step) never exceeds it.
     */
    static final int MAX_CELLS = 512;
    static final int MARGIN = 64;

    /**
     * Kept so select() can rebuild the overlay without the caller passing the lists again.
     */
    private final List<TrailsPacket.View> trails;
    private final List<ClientLifts.ClientLine> lifts;

    /**
     * Row-major by gz * gw + gx, already shifted by lowest and scaled by RELIEF; unknown cells
     * hold 0.
     */
    private final float[] heights;
    /**
     * True only for cells where at least one sampled column lay in a chunk the tile knows.
     */
    private final boolean[] known;
    /**
     * cell is the side of one grid cell in blocks; halfW and halfD move the grid's centre to the
     * scene origin.
     */
    private final int gw, gd, cell, halfW, halfD;
    /**
     * World block coordinate of the first tile's edge, taken as tile index times 128.
     */
    private final int gridX0;
    private final int gridZ0;
    /**
     * Minimum averaged height before scaling, or 0 when no cell is known.
     */
    private final float lowest;

    /** A trail or a lift the reader can pick, with its line in scene coordinates. */
    record Selectable(UUID id, boolean lift, List<double[]> line) {}

    /**
     * Filled by collect with trails first, then lifts, in list order; buildOverlay finds lines
     * here by id.
     */
    private final List<Selectable> selectables = new ArrayList<>();

    private VertexBuffer terrain;
    private VertexBuffer canopy;
    private VertexBuffer overlay;

    /**
     * Start at the extremes so the first span() call sets them; collect spans the reader when
     * there is nothing selectable.
     */
    private double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
    private double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

    MapScene(List<TrailsPacket.View> trailViews, List<ClientLifts.ClientLine> liftViews,
             BlockPos reader, @Nullable BlockPos board) {
        this.trails = trailViews;
        this.lifts = liftViews;

        // Every position the map must show, so the chosen tiles cover trails, lift supports, the
        // reader and the board.
        List<Point> reach = new ArrayList<>();
        trailViews.forEach(t -> t.points().forEach(p -> reach.add(new Point(p.m_123341_(), p.m_123342_(), p.m_123343_()))));
        liftViews.forEach(l -> l.supports().forEach(p -> reach.add(new Point(p.m_123341_(), p.m_123342_(), p.m_123343_()))));
        reach.add(new Point(reader.m_123341_(), reader.m_123342_(), reader.m_123343_()));
        if (board != null) {
            reach.add(new Point(board.m_123341_(), board.m_123342_(), board.m_123343_()));
        }

        List<TileGrid.Tile> ts = TileGrid.tilesFor(reach, MARGIN);
        // With no tiles the bounds fall back to tile 0,0, giving a one-tile grid.
        int tx0 = ts.stream().mapToInt(TileGrid.Tile::x).min().orElse(0);
        int tx1 = ts.stream().mapToInt(TileGrid.Tile::x).max().orElse(0);
        int tz0 = ts.stream().mapToInt(TileGrid.Tile::z).min().orElse(0);
        int tz1 = ts.stream().mapToInt(TileGrid.Tile::z).max().orElse(0);

        // Example: 10 tiles wide gives spanW 1280, step (1280 + 511) / 512 = 3, gw = ceil(1280 /
        // 3) = 427; a 3 by 2 tile area gives step 1 and a 384 by 256 grid.
        int spanW = (tx1 - tx0 + 1) * 128;
        int spanD = (tz1 - tz0 + 1) * 128;
        int step = (Math.max(spanW, spanD) + MAX_CELLS - 1) / MAX_CELLS;
        step = Math.max(1, step);
        this.cell = step;
        this.gw = (spanW + step - 1) / step;
        this.gd = (spanD + step - 1) / step;

        this.gridX0 = tx0 * 128;
        this.gridZ0 = tz0 * 128;
        this.halfW = spanW / 2;
        this.halfD = spanD / 2;

        // Row-major by tile z then x; entries may be null when no tile is held, and sampling skips
        // them.
        TerrainTile[] held = new TerrainTile[(tx1 - tx0 + 1) * (tz1 - tz0 + 1)];
        for (int tz = tz0; tz <= tz1; tz++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                held[(tz - tz0) * (tx1 - tx0 + 1) + (tx - tx0)] =
                        ClientTerrain.tile(new TileGrid.Tile(tx, tz));
            }
        }

        this.heights = new float[gw * gd];
        this.known = new boolean[gw * gd];
        byte[] colours = new byte[gw * gd];
        float[] bottoms = new float[gw * gd];
        float[] tops = new float[gw * gd];
        byte[] canopyColours = new byte[gw * gd];
        boolean[] crowned = new boolean[gw * gd];

        float low = Float.MAX_VALUE;
        double sum = 0;
        int count = 0;
        int spanX = tx1 - tx0 + 1;

        // Each cell averages every known column inside its step by step block, clipped at the
        // span's far edge by Math.min; colour and canopy come only from the first known column in
        // that scan order.
        for (int gz = 0; gz < gd; gz++) {
            for (int gx = 0; gx < gw; gx++) {
                int ix = gz * gw + gx;
                double total = 0;
                int knownSamples = 0;
                for (int sz = gz * step; sz < Math.min(spanD, gz * step + step); sz++) {
                    for (int sx = gx * step; sx < Math.min(spanW, gx * step + step); sx++) {
                        // sx / 128 and sz / 128 pick the tile; the remainders pick the column
                        // inside it.
                        TerrainTile tile = held[(sz / 128) * spanX + (sx / 128)];
                        int px = sx % 128;
                        int pz = sz % 128;
                        // knows takes the 16 by 16 chunk coordinates within the tile, so unknown
                        // chunks add nothing to the average.
                        if (tile != null && tile.knows(px / 16, pz / 16)) {
                            int at = pz * 128 + px;
                            // Tile heights are stored in eighths of a block, hence the division by
                            // 8.
                            total += tile.height(at) / 8.0;
                            if (knownSamples == 0) {
                                colours[ix] = tile.colour(at);
                                if (tile.hasCanopy(at)) {
                                    crowned[ix] = true;
                                    // The canopy bottom uses that first column's ground height,
                                    // not the cell average, so it can sit above or below the drawn
                                    // ground.
                                    bottoms[ix] = tile.height(at) / 8F + tile.canopyGap(at);
                                    tops[ix] = bottoms[ix] + tile.canopyThickness(at);
                                    canopyColours[ix] = tile.canopyColour(at);
                                }
                            }
                            knownSamples++;
                        }
                    }
                }
                if (knownSamples > 0) {
                    heights[ix] = (float) (total / knownSamples);
                    known[ix] = true;
                    low = Math.min(low, heights[ix]);
                    sum += heights[ix];
                    count++;
                }
            }
        }

        // Falls back to 0 when nothing is known, leaving every height at 0.
        this.lowest = count == 0 ? 0 : low;
        for (int i = 0; i < heights.length; i++) {
            // Bottoms and tops are shifted for every cell, but only crowned cells are ever read.
            heights[i] = known[i] ? (heights[i] - lowest) * RELIEF : 0;
            bottoms[i] = (bottoms[i] - lowest) * RELIEF;
            tops[i] = (tops[i] - lowest) * RELIEF;
        }

        // terrain and canopy need only the arrays; collect must run before buildOverlay because
        // the overlay looks lines up in selectables and its widths come from the bounds.
        buildTerrain(colours);
        buildCanopy(crowned, bottoms, tops, canopyColours);
        collect(reader, board);
        buildOverlay(null);
    }

    /**
     * Scans the whole grid on each call.
     */
    int knownCells() {
        int n = 0;
        for (boolean k : known) {
            if (k) {
                n++;
            }
        }
        return n;
    }

    boolean hasTerrain() {
        return knownCells() > 0;
    }

    /**
     * Maps world coordinates into scene space. Example: gridX0 256, halfW 192, x 300 gives 300 -
     * 256 - 192 = -148.
     */
    double[] local(double x, double y, double z) {
        return new double[] {x - gridX0 - halfW, (y - lowest) * RELIEF, z - gridZ0 - halfD};
    }

    /**
     * Turns scene x and z back into a cell index and returns the highest known height among the 3
     * by 3 cells around it, or 0 when none is known. Example: cell 2, halfW 192, x -148 gives cx =
     * floor(44 / 2) = 22.
     */
    private double ground(double x, double z) {
        int cx = (int) Math.floor((x + halfW) / cell);
        int cz = (int) Math.floor((z + halfD) / cell);
        float top = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int ix = cx + dx;
                int iz = cz + dz;
                if (ix >= 0 && iz >= 0 && ix < gw && iz < gd && known[iz * gw + ix]) {
                    top = Math.max(top, heights[iz * gw + ix]);
                }
            }
        }
        return top;
    }

    private static final int PAPER = 0xEFE6CF;

    /**
     * The low two bits pick a shade (0 gives 180, 1 gives 220, 2 gives 255, 3 gives 135), and the
     * upper six bits give the MapColor id; id 0 draws as PAPER. Example: packed 0x1D is id 7 with
     * shade 220, so each channel becomes channel * 220 / 255.
     */
    private static int rgb(byte packed) {
        int id = (packed & 0xFF) >> 2;
        int shade = switch (packed & 3) {
            case 0 -> 180;
            case 1 -> 220;
            case 3 -> 135;
            default -> 255;
        };
        int col = MapColor.m_284175_(id).f_283871_;
        if (id == 0) {
            return PAPER;
        }
        int r = ((col >> 16) & 0xFF) * shade / 255;
        int g = ((col >> 8) & 0xFF) * shade / 255;
        int b = (col & 0xFF) * shade / 255;
        return (r << 16) | (g << 8) | b;
    }

    private void buildTerrain(byte[] colours) {
        BufferBuilder out = new BufferBuilder(1 << 20);
        out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        // Edges facing an unknown cell or the grid border drop to this floor, max(6, 2 * cell)
        // below the lowest known cell, so the map reads as a solid slab.
        float floor = Float.MAX_VALUE;
        for (int i = 0; i < heights.length; i++) {
            if (known[i]) {
                floor = Math.min(floor, heights[i]);
            }
        }
        floor -= (float) Math.max(6, cell * 2);

        // With cells of at least 2 blocks and at most 30000 cells, each cell becomes four
        // sub-quads whose tint varies by grain. Otherwise split is 1, and equal-height,
        // equal-colour neighbours along the row merge into one strip to save vertices.
        int split = (cell >= 2 && gw * gd <= 30000) ? 2 : 1;

        for (int z = 0; z < gd; z++) {
            for (int x = 0; x < gw; x++) {
                int at = z * gw + x;
                if (!known[at]) {
                    continue;
                }

                int base = rgb(colours[at]);

                int run = 1;
                if (split == 1) {
                    while (x + run < gw && known[at + run] && heights[at + run] == heights[at]
                            && colours[at + run] == colours[at]) {
                        run++;
                    }
                }
                float h = heights[at];
                float x0 = x * cell - halfW;
                float z0 = z * cell - halfD;
                float part = (float) cell / split;

                for (int sz = 0; sz < split; sz++) {
                    for (int sx = 0; sx < split; sx++) {
                        // hash gives 0 to 1, so grain stays between 0.94 and 1.06 and is the same
                        // on every rebuild.
                        double grain = split == 1 ? 1.0 : 0.94 + 0.12 * hash(x * split + sx, z * split + sz);
                        if (split == 1) {
                            strip(out, x0, z0, run * cell, cell, h, base);
                        } else {
                            quad(out, x0 + sx * part, z0 + sz * part, part, h, tint(base, grain));
                        }
                    }
                }

                // For each cell in the run, sides 0 to 3 face -z, +x, +z and -x. A wall is drawn
                // only where the neighbour lies more than 0.001 lower; z-facing sides are shaded
                // 0.62 and x-facing sides 0.80.
                for (int k = 0; k < run; k++) {
                    for (int e = 0; e < 4; e++) {
                        int cx = x + k;
                        int nx = cx + (e == 1 ? 1 : e == 3 ? -1 : 0);
                        int nz = z + (e == 0 ? -1 : e == 2 ? 1 : 0);
                        boolean inside = nx >= 0 && nz >= 0 && nx < gw && nz < gd && known[nz * gw + nx];
                        float low = inside ? heights[nz * gw + nx] : floor;
                        if (low >= h - 0.001f) {
                            continue;
                        }
                        int face = tint(base, (e % 2 == 0) ? 0.62 : 0.80);
                        if (!inside) {
                            face = tint(0x9A8F78, (e % 2 == 0) ? 0.80 : 1.0);
                        }
                        wall(out, x0 + k * cell, z0, e, h, low, face);
                    }
                }
                // Skips the cells merged into the strip; the loop's own increment then moves past
                // the run.
                x += run - 1;
            }
        }
        terrain = upload(out);
    }

    /**
     * The canopy lifted off the ground between its bottom and top heights,
     * with walls only where a neighbouring cell does not cover them.
     */
    private void buildCanopy(boolean[] crowned, float[] bottoms, float[] tops, byte[] canopyColours) {
        // Where a neighbour is also crowned, only the parts of this cell's span outside the
        // neighbour's span get walls. Example: own 10 to 14 and neighbour 11 to 13 give walls from
        // 14 down to 13 and from 11 down to 10.
        BufferBuilder out = new BufferBuilder(1 << 16);
        out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        for (int z = 0; z < gd; z++) {
            for (int x = 0; x < gw; x++) {
                int at = z * gw + x;
                if (!crowned[at]) {
                    continue;
                }
                int base = rgb(canopyColours[at]);
                float x0 = x * cell - halfW;
                float z0 = z * cell - halfD;

                // Only the top face is drawn; the underside stays open.
                quad(out, x0, z0, cell, tops[at], tint(base, 0.9 + 0.2 * hash(x, z)));

                for (int e = 0; e < 4; e++) {
                    int nx = x + (e == 1 ? 1 : e == 3 ? -1 : 0);
                    int nz = z + (e == 0 ? -1 : e == 2 ? 1 : 0);
                    int face = tint(base, (e % 2 == 0) ? 0.62 : 0.80);

                    boolean beside = nx >= 0 && nz >= 0 && nx < gw && nz < gd && crowned[nz * gw + nx];
                    if (!beside) {
                        wall(out, x0, z0, e, tops[at], bottoms[at], face);
                        continue;
                    }

                    int n = nz * gw + nx;
                    if (tops[n] < tops[at]) {
                        wall(out, x0, z0, e, tops[at], Math.max(tops[n], bottoms[at]), face);
                    }
                    if (bottoms[n] > bottoms[at]) {
                        wall(out, x0, z0, e, Math.min(bottoms[n], tops[at]), bottoms[at], face);
                    }
                }
            }
        }
        canopy = upload(out);
    }

    /**
     * Mixes the two coordinates into a deterministic value from 0 to 1 in 1024 steps.
     */
    private static double hash(int x, int z) {
        int n = x * 374761393 + z * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 1023) / 1023.0;
    }

    /**
     * Scales each channel and clamps it at 255, so factors above 1 brighten without overflowing
     * into the next channel.
     */
    private static int tint(int rgb, double by) {
        int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * by);
        int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * by);
        int b = (int) Math.min(255, (rgb & 0xFF) * by);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Emits one opaque vertex with position and colour, matching the buffers' vertex format.
     */
    private void corner(BufferBuilder out, float x, float y, float z, int rgb) {
        out.m_5483_(x, y, z).m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 255).m_5752_();
    }

    /**
     * Two triangles covering a width by depth rectangle at height y; quad below is the square
     * case.
     */
    private void strip(BufferBuilder out, float x, float z, float width, float depth, float y, int rgb) {
        corner(out, x, y, z, rgb);
        corner(out, x, y, z + depth, rgb);
        corner(out, x + width, y, z, rgb);
        corner(out, x + width, y, z + depth, rgb);
        corner(out, x + width, y, z, rgb);
        corner(out, x, y, z + depth, rgb);
    }

    private void quad(BufferBuilder out, float x, float z, float size, float y, int rgb) {
        corner(out, x, y, z, rgb);
        corner(out, x, y, z + size, rgb);
        corner(out, x + size, y, z, rgb);
        corner(out, x + size, y, z + size, rgb);
        corner(out, x + size, y, z, rgb);
        corner(out, x, y, z + size, rgb);
    }

    /**
     * Side 0 uses the z0 edge, 1 the x1 edge, 2 the z1 edge and 3 the x0 edge; the wall is always
     * one cell wide, which is why merged runs draw walls per cell.
     */
    private void wall(BufferBuilder out, float x0, float z0, int side, float top, float bottom, int rgb) {
        float x1 = x0 + cell;
        float z1 = z0 + cell;
        float ax = side == 1 ? x1 : x0;
        float az = side == 2 ? z1 : z0;
        float bx = side == 1 || side == 3 ? ax : x1;
        float bz = side == 0 || side == 2 ? az : z1;

        corner(out, ax, top, az, rgb);
        corner(out, bx, top, bz, rgb);
        corner(out, ax, bottom, az, rgb);
        corner(out, bx, bottom, bz, rgb);
        corner(out, ax, bottom, az, rgb);
        corner(out, bx, top, bz, rgb);
    }

    /**
     * Finishes the builder and uploads it into a new static buffer, unbinding afterwards; the
     * caller owns the result and must close it.
     */
    private static VertexBuffer upload(BufferBuilder out) {
        BufferBuilder.RenderedBuffer rendered = out.m_231175_();
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.m_85921_();
        buffer.m_231221_(rendered);
        VertexBuffer.m_85931_();
        return buffer;
    }

    /**
     * Trail points are moved to block centres in x and z; each lift support is raised by the
     * heights() entry at the same index. Bounds then cover every line point.
     */
    private void collect(BlockPos reader, @Nullable BlockPos board) {
        selectables.clear();

        for (TrailsPacket.View trail : trails) {
            List<double[]> line = new ArrayList<>();
            for (BlockPos p : trail.points()) {
                line.add(local(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5));
            }
            selectables.add(new Selectable(trail.id(), false, line));
        }
        for (ClientLifts.ClientLine lift : lifts) {
            List<double[]> line = new ArrayList<>();
            for (int i = 0; i < lift.supports().size(); i++) {
                BlockPos p = lift.supports().get(i);
                line.add(local(p.m_123341_() + 0.5, p.m_123342_() + lift.heights().get(i), p.m_123343_() + 0.5));
            }
            selectables.add(new Selectable(lift.id(), true, line));
        }
        for (Selectable s : selectables) {
            for (double[] p : s.line()) {
                span(p);
            }
        }

        if (selectables.isEmpty()) {
            span(local(reader.m_123341_(), reader.m_123342_(), reader.m_123343_()));
        }
    }

    private void span(double[] p) {
        minX = Math.min(minX, p[0]);
        maxX = Math.max(maxX, p[0]);
        minZ = Math.min(minZ, p[2]);
        maxZ = Math.max(maxZ, p[2]);
        minY = Math.min(minY, p[1]);
        maxY = Math.max(maxY, p[1]);
    }

    List<Selectable> selectables() {
        return selectables;
    }

    double[] centre() {
        return new double[] {(minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0};
    }

    /**
     * Half the larger horizontal extent plus 24, but never below 48. Example: an extent of 200
     * gives 124.
     */
    double reach() {
        return Math.max(48.0, Math.max(maxX - minX, maxZ - minZ) / 2.0 + 24.0);
    }

    /**
     * Line width grows with the scene so lines stay visible. Example: reach 124 gives max(3, 1.77)
     * = 3, and reach 420 gives 6.
     */
    private double width() {
        return Math.max(3.0, reach() / 70.0);
    }

    /**
     * Rebuilds only the overlay, so the terrain and canopy buffers stay as they are.
     */
    void select(@Nullable UUID selected) {
        buildOverlay(selected);
    }

    /** Runs are ribbons and lifts are dashed cables. */
    private void buildOverlay(@Nullable UUID selected) {
        // The previous overlay buffer is released before it is replaced.
        if (overlay != null) {
            overlay.close();
        }
        BufferBuilder out = new BufferBuilder(1 << 16);
        out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        double width = width();

        for (TrailsPacket.View trail : trails) {
            boolean picked = trail.id().equals(selected);
            // Park trails are drawn 1.8 times wider.
            double w = width * (trail.rating().park() ? 1.8 : 1.0);
            Selectable line = selectables.stream().filter(s -> s.id().equals(trail.id())).findFirst().orElse(null);
            // Trails with fewer than two points have no ribbon to draw.
            if (line == null || line.line().size() < 2) {
                continue;
            }

            double[][] path = densify(line.line());
            double[] xs = new double[path.length];
            double[] zs = new double[path.length];
            for (int i = 0; i < path.length; i++) {
                xs[i] = path[i][0];
                zs[i] = path[i][2];
            }

            // A wider outline, white when picked and dark otherwise, is drawn at lift 0.9 under
            // the coloured ribbon at lift 1.4, so the colour stays on top.
            ribbon(out, xs, zs, w * (picked ? 2.4 : 1.5), picked ? 0xFFFFFF : 0x1A1A1A, 0.9);
            ribbon(out, xs, zs, w, Palette.colour(trail.rating()), 1.4);
        }

        for (ClientLifts.ClientLine lift : lifts) {
            Selectable line = selectables.stream().filter(s -> s.id().equals(lift.id())).findFirst().orElse(null);
            if (line != null) {
                lift(out, line.line(), lift.id().equals(selected));
            }
        }

        overlay = upload(out);
    }

    /**
     * Splits each segment into equal pieces no longer than 0.75 cell so the draped ribbon can
     * follow each cell's height. Example: cell 2 gives spacing 1.5, and a 4-block segment gets
     * ceil(2.67) = 3 pieces.
     */
    private double[][] densify(List<double[]> line) {
        List<double[]> out = new ArrayList<>();
        double spacing = cell * 0.75;
        for (int i = 0; i < line.size() - 1; i++) {
            double[] a = line.get(i);
            double[] b = line.get(i + 1);
            int parts = Math.max(1, (int) Math.ceil(Math.hypot(b[0] - a[0], b[2] - a[2]) / spacing));
            for (int k = 0; k < parts; k++) {
                double t = k / (double) parts;
                // y is left at 0 because only x and z are passed on; heights come from ground
                // during draping.
                out.add(new double[] {a[0] + (b[0] - a[0]) * t, 0, a[2] + (b[2] - a[2]) * t});
            }
        }
        // The final point is appended as is, so the path ends exactly on the line's end.
        out.add(line.get(line.size() - 1));
        return out.toArray(new double[0][]);
    }

    /**
     * Ribbon.strip builds an indexed mesh using ground for heights and lift as the offset above
     * it; the indices are expanded into plain triangles because the buffer is not indexed.
     */
    private void ribbon(BufferBuilder out, double[] xs, double[] zs, double width, int colour, double lift) {
        Ribbon.Mesh mesh = Ribbon.strip(xs, zs, width, this::ground, lift);
        for (int index : mesh.indices()) {
            out.m_5483_(mesh.vertices()[index * 3], mesh.vertices()[index * 3 + 1], mesh.vertices()[index * 3 + 2])
                    .m_6122_((colour >> 16) & 0xFF, (colour >> 8) & 0xFF, colour & 0xFF, 255)
                    .m_5752_();
        }
    }

    /**
     * Each span alternates dash-long drawn pieces and gaps, for example dash 7.5 giving a 15-block
     * period. A wide white band sits under a narrower band, red when picked and dark otherwise,
     * that is lifted higher.
     */
    private void lift(BufferBuilder out, List<double[]> line, boolean picked) {
        double width = width() * 0.55 * (picked ? 1.8 : 1.0);
        double dash = Math.max(4.0, width() * 2.5);

        for (int i = 0; i < line.size() - 1; i++) {
            double[] a = line.get(i);
            double[] b = line.get(i + 1);
            double length = Math.sqrt(Math.pow(b[0] - a[0], 2) + Math.pow(b[1] - a[1], 2) + Math.pow(b[2] - a[2], 2));
            if (length < 1.0E-6) {
                continue;
            }
            double dx = (b[0] - a[0]) / length;
            double dz = (b[2] - a[2]) / length;
            double flat = Math.hypot(dx, dz);
            // For a vertical span the horizontal perpendicular is undefined, so the x axis is used
            // instead.
            double px = flat < 1.0E-6 ? 1 : -dz / flat;
            double pz = flat < 1.0E-6 ? 0 : dx / flat;

            for (double t = 0; t < length; t += dash * 2) {
                double t2 = Math.min(length, t + dash);
                quad(out, point(a, b, t / length), point(a, b, t2 / length), px * width, pz * width,
                        picked ? 0xFFFFFF : 0xFFFFFF, 1.0);
                quad(out, point(a, b, t / length), point(a, b, t2 / length), px * width * 0.6, pz * width * 0.6,
                        picked ? 0xE03131 : 0x2B2B2B, 1.3);
            }
        }

        // Each support becomes two crossed vertical quads from the ground beneath it up to the
        // cable point.
        for (double[] p : line) {
            double base = ground(p[0], p[2]);
            double w = width * 0.4;
            double[] low = new double[] {p[0], base, p[2]};
            quad(out, low, p, w, 0, 0x2B2B2B, 0.5);
            quad(out, low, p, 0, w, 0x2B2B2B, 0.5);
        }
    }

    private static double[] point(double[] a, double[] b, double t) {
        return new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /**
     * Spans a to b with a constant sideways offset (sx, sz) on both sides, lifted by lift, as two
     * triangles.
     */
    private static void quad(BufferBuilder out, double[] a, double[] b, double sx, double sz, int colour, double lift) {
        int r = (colour >> 16) & 0xFF;
        int g = (colour >> 8) & 0xFF;
        int bl = colour & 0xFF;
        double[][] v = {
            {a[0] + sx, a[1] + lift, a[2] + sz},
            {a[0] - sx, a[1] + lift, a[2] - sz},
            {b[0] + sx, b[1] + lift, b[2] + sz},
            {b[0] - sx, b[1] + lift, b[2] - sz}
        };
        for (int i : new int[] {0, 1, 2, 1, 3, 2}) {
            out.m_5483_((float) v[i][0], (float) v[i][1], (float) v[i][2]).m_6122_(r, g, bl, 255).m_5752_();
        }
    }

    /**
     * Combines the current model-view matrix, the gui matrix and the camera matrix, then draws
     * terrain, canopy and overlay in that order with one shader, skipping buffers that were never
     * built.
     */
    void draw(MapCamera camera, Matrix4f gui) {
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(gui).mul(new Matrix4f().set(camera.matrix()));
        RenderSystem.setShader(GameRenderer::m_172811_);
        for (VertexBuffer b : new VertexBuffer[] {terrain, canopy, overlay}) {
            if (b != null) {
                b.m_85921_();
                b.m_253207_(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
            }
        }
        VertexBuffer.m_85931_();
    }

    @Override
    public void close() {
        // Each buffer is checked for null so close does not depend on every build having finished.
        if (terrain != null) {
            terrain.close();
        }
        if (canopy != null) {
            canopy.close();
        }
        if (overlay != null) {
            overlay.close();
        }
    }
}
