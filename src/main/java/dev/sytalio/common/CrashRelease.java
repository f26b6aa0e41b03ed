/*
 * On a crash, throws one item from the worn stack and, when the rider is on skis and holding
 * poles, one pole from the main hand, each roughly backwards from the direction of travel, then
 * knocks the rider down. Each thrown item is split off its stack, so it leaves the player's
 * inventory.
 */
package dev.sytalio.common;

import dev.sytalio.ski.Gear;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A crash: the worn gear drops, poles held on skis drop, and the rider is knocked down.
 */
final class CrashRelease {

    /** Ticks before a flung item can be picked back up. */
    private static final int PICKUP_DELAY = 40;

    private CrashRelease() {}

    static void release(ServerPlayer player, float travelYaw) {
        boolean onSkis = SkiData.visual(player).gear() == Gear.SKIS;

        ItemStack stack = SkiData.wornStack(player);
        if (stack != null) {
            fling(player, stack.m_41620_(1), travelYaw);
        }
        if (onSkis && SkiData.holdsPoles(player)) {
            fling(player, player.m_21205_().m_41620_(1), travelYaw);
        }
        SkiData.knockDown(player, travelYaw);
    }

    private static void fling(ServerPlayer player, ItemStack stack, float travelYaw) {
        RandomSource random = player.m_217043_();
        // The random term spans -90 to 90 degrees, so a travel yaw of 0 throws somewhere between
        // 90 and 270.
        double angle = Math.toRadians(travelYaw + 180 + (random.m_188500_() - .5) * 180);
        // Horizontal speed ranges from 0.1 up to 0.25.
        double speed = .1 + random.m_188500_() * .15;
        ItemEntity item = new ItemEntity(player.m_9236_(), player.m_20185_(),
                player.m_20186_() + .5, player.m_20189_(), stack);
        // The negative sine and the cosine turn the yaw into a horizontal direction; the upward
        // speed is always 0.25.
        item.m_20334_(-Math.sin(angle) * speed, .25, Math.cos(angle) * speed);
        item.m_32010_(PICKUP_DELAY);
        player.m_9236_().m_7967_(item);
    }
}
