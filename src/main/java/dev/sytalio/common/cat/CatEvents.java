package dev.sytalio.common.cat;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CatEvents {

    private CatEvents() {}

    /** A player who logs out while riding a snowcat is dismounted first. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only snowcats are affected; riding anything else is left to the game.
        if (event.getEntity().m_20202_() instanceof SnowcatEntity) {
            event.getEntity().m_8127_();
        }
    }
}
