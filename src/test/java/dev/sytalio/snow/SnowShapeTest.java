/*
 * Checks how SnowSurface.shape derives a cell's surface from a 3 by 3 grid of SnowColumns, indexed
 * [x][z] with the cell itself at [1][1]. The result, a SnowShape, holds four corner heights and a
 * centre height. heightAt interpolates over the four triangles that meet at the centre. Depths
 * count eighths of a block above the column's base y: depth 4 at 64 gives a surface at 64.5.
 */
package dev.sytalio.snow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** How a cell's snow surface is worked out from the columns around it. */
class SnowShapeTest {

    /**
     * Every column sits at base 64 with the centre depth, except the x = 2 column, which is the
     * east side and gets its own depth.
     */
    private static SnowColumn[][] around(int centre, int east) {
        SnowColumn[][] grid = new SnowColumn[3][3];
        for (int x = 0; x < 3; x++)
            for (int z = 0; z < 3; z++)
                grid[x][z] = new SnowColumn(64, x == 2 ? east : centre, false);
        return grid;
    }

    @Test
    void evenSnowMakesAFlatSurfaceAtItsDepth() {
        SnowShape shape = SnowSurface.shape(around(4, 4));
        // Even depth 4 everywhere puts all four corners and the centre at 64.5.
        assertEquals(new SnowShape(64.5, 64.5, 64.5, 64.5, 64.5), shape);
        assertTrue(shape.planar());
        assertEquals(64.5, shape.heightAt(0.2, 0.9), 1e-12);
    }

    @Test
    void cornersJoinANeighbourWithinABlockButNotACliff() {
        // Half a block higher to the east: the east corners meet halfway.
        SnowShape slope = SnowSurface.shape(around(4, 8));
        assertEquals(64.5, slope.nw(), 1e-12);
        // East depth 8 puts that side at 65, so the shared corner is the average, 64.75.
        assertEquals(64.75, slope.ne(), 1e-12);
        assertEquals(64.75, slope.se(), 1e-12);
        // The north edge runs west to east: nw, then ne.
        assertArrayEquals(new double[] {64.5, 64.75}, slope.edge(Side.NORTH), 1e-12);
        // Three blocks higher is a cliff: the cell keeps its own level.
        SnowShape cliff = SnowSurface.shape(around(4, 28));
        // Depth 28 is 67.5, three blocks up, too far to join, so the corner stays at 64.5.
        assertEquals(64.5, cliff.ne(), 1e-12);
    }

    @Test
    void aCappedColumnNeverRisesAboveItsBlockAndAMissingNeighbourHasNoEdge() {
        SnowColumn capped = new SnowColumn(64, 8, true);
        // A capped column's ceiling is the top of its block, base plus 1; uncapped it is
        // unbounded.
        assertEquals(65.0, capped.ceiling());
        assertEquals(Double.POSITIVE_INFINITY, new SnowColumn(64, 8, false).ceiling());
        assertEquals(64.0, new SnowColumn(64, 8, false).topFloor());
        // Depth 8 fills exactly one block and stays at 64; one eighth more moves the top floor to
        // 65.
        assertEquals(65.0, new SnowColumn(64, 9, false).topFloor());
        SnowColumn[][] grid = around(4, 4);
        // [2][1] is the east neighbour, so only the east edge goes missing.
        grid[2][1] = null;
        assertNull(SnowSurface.neighbourEdge(grid, Side.EAST));
        assertEquals(2, SnowSurface.neighbourEdge(grid, Side.WEST).length);
    }

    @Test
    void theSurfaceIsFourTrianglesThroughTheCentre() {
        SnowShape peak = new SnowShape(0, 0, 0, 0, 1);
        assertFalse(peak.planar());
        assertEquals(1.0, peak.heightAt(0.5, 0.5), 1e-12);
        assertEquals(0.0, peak.heightAt(0.0, 0.3), 1e-12);
        // The point (0.5, 0.25) lies halfway from the north edge to the centre, so it rises
        // halfway, to 0.5.
        assertEquals(0.5, peak.heightAt(0.5, 0.25), 1e-12);
        SnowShape tilted = new SnowShape(0, 1, 0, 1, 0.5);
        assertTrue(tilted.planar());
        // The heights rise with x alone, so at x = 0.25 the height is 0.25 whatever z is.
        assertEquals(0.25, tilted.heightAt(0.25, 0.6), 1e-12);
    }
}
