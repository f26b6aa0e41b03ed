// Stand-in for Forge's ClientPlayerNetworkEvent: the client's player joins or leaves a server.
package net.minecraftforge.client.event;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Drops the player; Forge's event keeps it for getPlayer.
     */
    protected ClientPlayerNetworkEvent(@Nullable LocalPlayer player) {
    }

    /** The client is leaving the server it played on. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable LocalPlayer player) {
            super(player);
        }
    }
}
