/*
 * Builds trails with TrailTrace, where each with or withoutLast returns a new trace and leaves the
 * old one as it was. check reports what adding a point would do without adding it. TileGrid.near
 * filters points by flat distance, and TileGrid.tilesFor lists the map tiles that cover a trail's
 * points.
 */
package dev.sytalio.trail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tracing a trail point by point, and the map tiles a trail needs. */
class TrailTraceTest {

    @Test
    void pointsAreAddedWhileTheyAreNearNewAndThereIsRoom() {
        TrailTrace trace = TrailTrace.empty().with(new Point(0, 80, 0));
        assertEquals(TrailTrace.Status.SAME, trace.check(new Point(0, 80, 0)));
        // A gap of exactly 24 blocks is allowed; a hair more is too far.
        assertEquals(TrailTrace.Status.ADDED, trace.check(new Point(0, 80, 24)));
        // One block of height on top of 24 flat pushes the straight-line gap past 24, so height
        // counts here.
        assertEquals(TrailTrace.Status.TOO_FAR, trace.check(new Point(0, 81, 24)));
        // with throws for a point that check would call too far, instead of adding it.
        assertThrows(IllegalArgumentException.class, () -> trace.with(new Point(100, 80, 0)));
        assertFalse(trace.ready());
        TrailTrace two = trace.with(new Point(3, 76, 4));
        assertTrue(two.ready());
        // From (0,80,0) to (3,76,4) is sqrt(9 + 16 + 16) = sqrt 41, and the drop is 80 - 76 = 4.
        assertEquals(Math.sqrt(41), two.length(), 1e-9);
        assertEquals(4, two.drop());
        // Removing the last point keeps the same Point objects for the rest.
        assertSame(trace.points().get(0), two.withoutLast().points().get(0));
        // An empty trace trimmed again returns the shared empty instance.
        assertSame(TrailTrace.empty(), TrailTrace.empty().withoutLast());
    }

    @Test
    void aFullTraceTakesNoMoreButStillReportsARepeat() {
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < TrailTrace.MAX_POINTS; i++) points.add(new Point(i, 64, 0));
        TrailTrace full = TrailTrace.of(points);
        assertEquals(TrailTrace.Status.FULL, full.check(new Point(100, 64, 0)));
        // The repeat test comes before the room test, so a full trace still reports SAME.
        assertEquals(TrailTrace.Status.SAME, full.check(points.get(points.size() - 1)));
    }

    @Test
    void nearCountsOnlyTheFlatDistanceEdgeIncluded() {
        List<Point> points = List.of(new Point(3, 0, 4), new Point(3, 500, 5), new Point(50_000, 0, 0));
        // (3,0,4) is exactly 5 away and kept; (3,500,5) is about 5.83 away flat and dropped, its
        // height ignored.
        assertEquals(List.of(points.get(0)), TileGrid.near(points, new Point(0, 0, 0), 5));
        // Squared in longs: a radius of 50000 does not overflow.
        assertEquals(points, TileGrid.near(points, new Point(0, 0, 0), 50_000));
    }

    @Test
    void tilesCoverThePaddedBoxRowByRowWithinAWindow() {
        assertTrue(TileGrid.tilesFor(List.of(), 10).isEmpty());
        // Blocks -1 and 127 padded by 1 reach tiles -1 to 1 across and -1 to 0 down.
        List<TileGrid.Tile> tiles = TileGrid.tilesFor(List.of(new Point(-1, 64, 0), new Point(127, 64, 0)), 1);
        // x varies within each z row, so the order is row by row; a tile spans 128 blocks, so 127
        // + 1 reaches tile 1.
        assertEquals(List.of(new TileGrid.Tile(-1, -1), new TileGrid.Tile(0, -1), new TileGrid.Tile(1, -1),
                new TileGrid.Tile(-1, 0), new TileGrid.Tile(0, 0), new TileGrid.Tile(1, 0)), tiles);
        List<TileGrid.Tile> wide = TileGrid.tilesFor(List.of(new Point(0, 0, 0), new Point(100 * 128, 0, 0)), 0);
        // 0 to 12800 would need 101 tiles; the list stops at MAX_TILES_ACROSS.
        assertEquals(TileGrid.MAX_TILES_ACROSS, wide.size());
    }
}
