/*
 * Drives skiing from Forge server events. In the START phase of each player tick it applies board
 * wear and records the last supported position. In the other phase it updates snow displacement,
 * drops the clip when the worn stack can no longer be found, advances the knock-down countdown and
 * adds or removes a step-height modifier to match isSkiing. Falls while skiing on slick ground are
 * shortened by how far the slope drops along the travel since take-off. Login, respawn, dimension
 * change and start-tracking resend sync packets, while logout and death clear per-player state.
 */
package dev.sytalio.common;

import dev.sytalio.common.snow.SkiDisplacing;
import dev.sytalio.item.BoardItem;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.ski.Slope;
import dev.sytalio.ski.SlopeSampler;
import dev.sytalio.ski.Wear;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SkiEvents {

    /**
     * A fixed id lets the tick test for and remove exactly this modifier.
     */
    private static final UUID STEP_ID = UUID.fromString("8f0d5e0a-3b7e-4c55-9d0f-6a1c2b9e7d41");
    private static final AttributeModifier STEP = new AttributeModifier(STEP_ID, "Skiing step height",
            0.5, AttributeModifier.Operation.ADDITION);
    /**
     * Horizontal blocks moved in one tick above which the movement is treated as a jump and causes
     * no wear.
     */
    private static final double TELEPORT_DISTANCE = 10.0;

    /**
     * Position at the previous START tick, giving the per-tick distance used by wear.
     */
    private static final Map<UUID, Vec3> LAST_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Last position at which the player was supported, read by onFall as the take-off point.
     */
    private static final Map<UUID, Vec3> LAST_GROUND = new ConcurrentHashMap<>();

    private SkiEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player)) return;
        if (event.phase == TickEvent.Phase.START) {
            wear(player);
            // Remember the last supported position as the take-off point for falls.
            if (Terrain.supported(player)) {
                LAST_GROUND.put(player.m_20148_(), player.m_20182_());
            }
            return;
        }
        SkiDisplacing.tick(player);
        // If the board has left the cursor, the skis slot and the inventory, the clip is dropped.
        if (SkiData.isClipped(player) && SkiData.wornStack(player) == null) {
            SkiData.takeOff(player);
        }
        SkiData.tickDown(player);

        AttributeInstance step = player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (step != null) {
            boolean wanted = SkiData.isSkiing(player);
            boolean present = step.m_22111_(STEP_ID) != null;
            // Adding only when absent and removing only when present keeps the modifier from being
            // applied twice or removed when missing.
            if (wanted && !present) {
                step.m_22118_(STEP);
            } else if (!wanted && present) {
                step.m_22120_(STEP_ID);
            }
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SkiData.isSkiing(player)) return;
        Vec3 takeOff = LAST_GROUND.get(player.m_20148_());
        // With no recorded take-off, or off slick ground, the fall distance stays unchanged.
        if (takeOff == null || !Terrain.onSlick(player)) return;

        // Reduce the fall by the height the local slope drops along the horizontal travel since take-off.
        double dx = player.m_20185_() - takeOff.f_82479_;
        double dz = player.m_20189_() - takeOff.f_82481_;
        Slope slope = SlopeSampler.sample(SkiMovement.heights(player),
                player.m_20185_(), player.m_20186_(), player.m_20189_());
        // For example, slope x of -0.5 and 4 blocks of travel along x give followed = 2, so a fall
        // of 5 becomes 3; uphill travel gives a negative value that is clamped to 0.
        double followed = Math.max(0.0, -(slope.x() * dx + slope.z() * dz));
        event.setDistance((float) Math.max(0.0, event.getDistance() - followed));
    }

    private static void wear(ServerPlayer player) {
        Vec3 now = player.m_20182_();
        // put returns the previous position, so the first tick after login only records one.
        Vec3 last = LAST_POSITIONS.put(player.m_20148_(), now);
        if (last == null || player.m_7500_()) return;
        if (!SkiData.isSkiing(player) || !Terrain.supported(player)) return;
        // Only horizontal movement counts, so a purely vertical drop causes no wear.
        double distance = Math.hypot(now.f_82479_ - last.f_82479_, now.f_82481_ - last.f_82481_);
        // Large jumps such as teleports cause no wear.
        if (distance > TELEPORT_DISTANCE) return;

        int amount = Wear.perTick(Terrain.touching(player), distance);
        ItemStack stack = SkiData.wornStack(player);
        if (amount == 0 || stack == null) return;
        // Capped so the damage stops one short of the maximum; with a maximum of 100 and damage of
        // 97, an amount of 5 becomes 2 and the board ends at 99.
        amount = Math.min(amount, stack.m_41776_() - 1 - stack.m_41773_());
        if (amount > 0) {
            stack.m_220157_(amount, player.m_217043_(), player);
        }
        if (BoardItem.wornOut(stack)) {
            // Worn out rather than broken: the board is spent, not destroyed.
            SkiData.takeOff(player);
            player.m_5661_(Component.m_237115_("message.sytalio.worn_out"), true);
        }
    }

    // Runs last; ski data must not outlive the player.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A player who is crashed but no longer clipped in, during the countdown, is cleared too.
        if (SkiData.isClipped(player) || SkiData.visual(player).crashed()) {
            SkiData.forgetPose(player.m_20148_());
            SkiData.takeOff(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        resend(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        resend(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        resend(event.getEntity());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer viewer) {
            // Only the new viewer is sent the target's current state, since nothing about the
            // target changed.
            SkiNetwork.sendTo(viewer, SkiData.packet(target));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears every per-player map for this UUID; the saved gear tag stays with the player's
        // persisted data.
        SkiData.forgetPose(event.getEntity().m_20148_());
        LAST_POSITIONS.remove(event.getEntity().m_20148_());
        LAST_GROUND.remove(event.getEntity().m_20148_());
        SkiDisplacing.forget(event.getEntity().m_20148_());
    }

    private static void resend(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            SkiNetwork.sendToTrackingAndSelf(serverPlayer, SkiData.packet(serverPlayer));
        }
    }
}
