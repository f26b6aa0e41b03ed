/*
 * Keeps, for each dimension key, the terrain tiles the server has sent, mapped by tile place.
 * accept merges a packet into the map for the current level, and tile and have read that same map.
 * request sends the server the version of every tile held, so it can answer with what is missing
 * or newer. A generation counter rises on every accept and on logout, so callers can compare it
 * with a saved value to tell when the cache changed.
 */
package dev.sytalio.client.trail;

import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.trail.TerrainRequestPacket;
import dev.sytalio.net.trail.TerrainTilesPacket;
import dev.sytalio.trail.TerrainTile;
import dev.sytalio.trail.TileGrid;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side cache of the terrain tiles received from the server, per
 * dimension.
 */
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class ClientTerrain {

    /**
     * Each inner map is a LinkedHashMap, so have reports places in the order they were first
     * received; replacing a tile keeps its position.
     */
    private static final Map<ResourceKey<Level>, Map<TileGrid.Tile, TerrainTile>> TILES =
            new HashMap<>();

    /**
     * Never reset, only incremented, so any change, including a clear, yields a new value.
     */
    private static int generation;

    private ClientTerrain() {}

    public static int generation() {
        return generation;
    }

    public static void accept(TerrainTilesPacket msg) {
        Level level = Minecraft.m_91087_().f_91073_;
        // A packet that arrives with no level loaded is dropped and leaves generation unchanged.
        if (level == null) {
            return;
        }
        Map<TileGrid.Tile, TerrainTile> held = TILES
                .computeIfAbsent(level.m_46472_(), key -> new LinkedHashMap<>());
        for (TerrainTilesPacket.Entry entry : msg.tiles()) {
            // A later entry for the same place replaces the held tile.
            held.put(entry.place(), entry.tile());
        }
        generation++;
    }

    public static TerrainTile tile(TileGrid.Tile place) {
        Level level = Minecraft.m_91087_().f_91073_;
        Map<TileGrid.Tile, TerrainTile> held = level == null
                ? null : TILES.get(level.m_46472_());
        // Returns null when no level is loaded, nothing is held for this dimension, or the place
        // is absent.
        return held == null ? null : held.get(place);
    }

    /**
     * The tiles held for the current level, by version.
     */
    public static Map<TileGrid.Tile, Long> have() {
        Level level = Minecraft.m_91087_().f_91073_;
        Map<TileGrid.Tile, TerrainTile> held = level == null
                ? null : TILES.get(level.m_46472_());
        // A fresh map on every call, which is empty when no level is loaded or nothing is held.
        Map<TileGrid.Tile, Long> versions = new LinkedHashMap<>();
        if (held != null) {
            held.forEach((place, tile) -> versions.put(place, tile.version()));
        }
        return versions;
    }

    /** Asks the server for tiles, reporting the versions already held. */
    public static void request() {
        SkiNetwork.sendToServer(new TerrainRequestPacket(have()));
    }

    /** Drops all held tiles on logout. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears tiles for every dimension, not only the current one.
        TILES.clear();
        generation++;
    }
}
