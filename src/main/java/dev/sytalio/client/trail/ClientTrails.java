/*
 * Holds the trail views from the most recent server packet. accept replaces the whole list rather
 * than merging, and logout empties it. Both bump a generation counter, so readers can detect a
 * change by comparing it with a saved value.
 */
package dev.sytalio.client.trail;

import dev.sytalio.net.trail.TrailsPacket;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The trails last sent by the server.
 */
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class ClientTrails {

    private static List<TrailsPacket.View> trails = List.of();
    private static int generation;

    private ClientTrails() {}

    public static void accept(TrailsPacket msg) {
        // List.copyOf gives an unmodifiable copy, so trails() callers cannot alter the held list;
        // it throws if the packet's list holds a null.
        trails = List.copyOf(msg.trails());
        generation++;
    }

    public static List<TrailsPacket.View> trails() {
        return trails;
    }

    public static int generation() {
        return generation;
    }

    /** Clears the trails on logout. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Bumping generation here makes readers see the emptied list as a change.
        trails = List.of();
        generation++;
    }
}
