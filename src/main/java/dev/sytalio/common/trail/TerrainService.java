/*
 * Serves terrain tiles to players on request. request checks permission and a per-player cooldown,
 * then wanted picks the tiles around nearby trails, lift supports and the player, and refresh
 * resamples a limited number of them into TerrainData. reply then packs the tiles whose stored
 * version differs from the one the player reports, or that the player does not report at all.
 * LAST_ASKED is static state shared by every player and level.
 */
package dev.sytalio.common.trail;

import dev.sytalio.common.Permissions;
import dev.sytalio.common.lift.LiftData;
import dev.sytalio.common.lift.LiftLine;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.trail.TerrainTilesPacket;
import dev.sytalio.trail.Point;
import dev.sytalio.trail.TerrainTile;
import dev.sytalio.trail.TileGrid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/** Decides which terrain tiles matter to a player, refreshes the sampled ones
 * and answers tile requests. */
public final class TerrainService {
    /** Margin, in blocks, kept around trail and lift points when choosing tiles. */
    public static final int MARGIN = 64;
    /** Tiles sent in one network packet. */
    public static final int TILES_PER_PACKET = 3;
    /** Most tiles answered for one request. */
    public static final int MOST_TILES_PER_REPLY = 24;
    /** Shortest gap, in ticks, between what one player may ask for. */
    public static final int COOLDOWN = 20;

    /**
     * Holds the tick of each player's last accepted request, keyed by player UUID. It is trimmed
     * only once it grows past 1024 entries.
     */
    private static final Map<UUID, Long> LAST_ASKED = new HashMap<>();

    private TerrainService() {}

    /** Tiles covering the trail points and lift supports near the reader,
     * and the reader's own position. */
    public static List<TileGrid.Tile> wanted(ServerLevel level, BlockPos reader) {
        // Every trail point and lift support in the level is gathered before filtering, so the
        // cost grows with all stored points, not only the nearby ones.
        List<Point> points = new ArrayList<>();
        for (Trail trail : TrailData.of(level).trails().values()) {
            trail.points().forEach(pos -> points.add(
                new Point(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())));
        }
        for (LiftLine line : LiftData.of(level).lines().values()) {
            line.supports().forEach(pos -> points.add(
                new Point(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())));
        }
        Point here = new Point(reader.m_123341_(), reader.m_123342_(), reader.m_123343_());
        List<Point> near = TileGrid.near(points, here, TrailMapSettings.radius());
        // The reader's position is added after filtering, so the reader's own tile is always
        // wanted even when no trail or lift is near.
        near.add(here);
        return TileGrid.tilesFor(near, MARGIN);
    }

    /** Resamples at most {@code limit} of the wanted tiles, those with the
     * fewest known chunks and then the oldest versions first; returns how many
     * were updated. */
    public static int refresh(ServerLevel level, List<TileGrid.Tile> wanted, int limit) {
        TerrainData data = TerrainData.of(level);
        List<TileGrid.Tile> order = new ArrayList<>(wanted);
        // A tile that was never stored sorts as 0 known chunks and version 0, so it comes first.
        // After that, tiles with fewer known chunks (the bit count of the known mask) come first,
        // and then older versions.
        order.sort(Comparator
            .comparingInt((TileGrid.Tile place) -> data.tiles().containsKey(place)
                ? Long.bitCount(data.tiles().get(place).known()) : 0)
            .thenComparingLong(place -> data.tiles().containsKey(place)
                ? data.tiles().get(place).version() : 0L));
        int done = 0;
        for (TileGrid.Tile place : order) {
            if (done >= limit) break;
            // Sampling writes into the result of copy() on the stored tile, or into a new tile,
            // and that tile is put back only if at least one chunk was sampled.
            TerrainTile tile = data.tiles().containsKey(place)
                ? data.tiles().get(place).copy() : new TerrainTile();
            // A tile with no chunk read does not count toward limit, so the next tile in order
            // gets the turn.
            if (TerrainSampler.sample(level, place, tile) == 0) continue;
            long old = data.tiles().containsKey(place) ? data.tiles().get(place).version() : 0L;
            // The version is the current tick but always above the old one. A tile at version 500
            // resampled at tick 500 becomes 501, so a player holding 500 still sees a change.
            tile.version(Math.max(level.m_46467_(), old + 1));
            data.tiles().put(place, tile);
            data.m_77762_();
            done++;
        }
        return done;
    }

    /** The wanted tiles whose version the player does not hold, as packets
     * ready to send, capped at {@link #MOST_TILES_PER_REPLY}. */
    public static List<TerrainTilesPacket> reply(ServerLevel level, List<TileGrid.Tile> wanted,
                                                 Map<TileGrid.Tile, Long> have) {
        TerrainData data = TerrainData.of(level);
        List<TerrainTilesPacket.Entry> entries = new ArrayList<>();
        for (TileGrid.Tile place : wanted) {
            // A tile that was never sampled is answered as a fresh TerrainTile rather than
            // skipped.
            TerrainTile tile = data.tiles().containsKey(place)
                ? data.tiles().get(place) : new TerrainTile();
            Long theirs = have.get(place);
            // Skips tiles whose version matches the one the player reports. Once 24 entries are
            // taken, all the remaining tiles are skipped too.
            if (entries.size() >= MOST_TILES_PER_REPLY
                || theirs != null && theirs == tile.version()) {
                continue;
            }
            entries.add(new TerrainTilesPacket.Entry(place, tile));
        }
        List<TerrainTilesPacket> packets = new ArrayList<>();
        // Entries are split into groups of TILES_PER_PACKET, so 7 entries give packets of 3, 3 and
        // 1. The cap of 24 entries allows at most 8 packets.
        for (int from = 0; from < entries.size(); from += TILES_PER_PACKET) {
            packets.add(new TerrainTilesPacket(entries.subList(from,
                Math.min(entries.size(), from + TILES_PER_PACKET))));
        }
        return packets;
    }

    /** Handles a player's tile request: checks permission and cooldown,
     * refreshes the wanted tiles and sends the ones the player lacks. */
    public static void request(ServerPlayer player, Map<TileGrid.Tile, Long> have) {
        // A refused player returns before being stamped, so such a player never enters LAST_ASKED.
        if (Permissions.refuses(player, Permissions.TRAILMAP_READ)) return;
        ServerLevel level = player.m_284548_();
        // Rate-limit requests per player.
        long now = level.m_46467_();
        Long last = LAST_ASKED.get(player.m_20148_());
        // A request within COOLDOWN ticks of the last accepted one is dropped: with last at 100, a
        // request at tick 115 is dropped and one at 120 passes. When the tick reads earlier than
        // the stored one, the request goes through.
        if (last != null && now >= last && now - last < COOLDOWN) return;
        // Drop expired entries once the map grows large.
        if (LAST_ASKED.size() > 1024) {
            // Removes entries whose cooldown has run out. This runs before the current player is
            // stamped.
            LAST_ASKED.values().removeIf(asked -> now - asked >= COOLDOWN);
        }
        // The stamp is written before refresh runs, so even a request that finds nothing new
        // starts the cooldown.
        LAST_ASKED.put(player.m_20148_(), now);
        List<TileGrid.Tile> wanted = wanted(level, player.m_20183_());
        // refresh runs before reply, so the newly bumped versions are the ones compared against
        // the player's map.
        refresh(level, wanted, TrailMapSettings.tilesPerOpening());
        for (TerrainTilesPacket packet : reply(level, wanted, have)) {
            SkiNetwork.send(PacketDistributor.PLAYER
                .with(() -> player), packet);
        }
    }
}
