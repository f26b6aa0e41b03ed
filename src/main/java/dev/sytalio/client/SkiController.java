/*
 * Drives ski movement for the local player. onInput turns the movement keys into the edge, brake
 * and push fields and clears them so vanilla walking doesn't act on them. travel() then combines
 * those fields with free look and pole plants, steps SkiMovement.Motion, and publishes a pose
 * locally and, when it changed enough, to the server. travel uses whatever onInput stored most
 * recently. onClientTick drops the motion once the player stops skiing, so the next travel call
 * starts a fresh run.
 */
package dev.sytalio.client;

import dev.sytalio.client.sign.SignScreen;
import dev.sytalio.common.SkiData;
import dev.sytalio.common.SkiMovement;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.SkiPosePacket;
import dev.sytalio.ski.FreeLook;
import dev.sytalio.ski.Plant;
import dev.sytalio.ski.SkiInput;
import dev.sytalio.ski.SkiRules;
import dev.sytalio.ski.SkiState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Drives the skis on the local client and publishes the resulting pose.
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class SkiController {
    // When not NaN, overrides the steering yaw used by travel().
    public static float steerYawOverride = Float.NaN;

    /**
     * Keeps the view yaw and the steering yaw apart. It is reset at the start of each run.
     */
    private static final FreeLook freeLook = new FreeLook();
    /**
     * A null value means no run is active. state() then reports rest and crashed() reports false.
     */
    private static SkiMovement.Motion motion;
    /**
     * Seeing a different player instance than the one that started the run forces a fresh start.
     */
    private static Player rider;
    private static float edge;
    private static boolean brake;
    private static boolean push;
    /**
     * The pose last sent to the server. Null makes the next publish send unconditionally.
     */
    private static SkiPosePacket lastSent;
    // How long a pole plant stays in the published pose.
    private static final int PLANT_SHOW_TICKS = 6;
    private static Plant shownPlant = Plant.NONE;
    /**
     * Counts down the ticks left before shownPlant returns to NONE.
     */
    private static int shownPlantTicks;

    private SkiController() {}

    public static SkiState state() { return motion == null ? SkiState.atRest(0.0f) : motion.state(); }

    public static boolean crashed() { return motion != null && motion.crashTicks() > 0; }

    /**
     * Returns true on every call.
     */
    public static boolean travel(Player player) {
        boolean fresh = motion == null || rider != player;
        if (fresh) freeLook.reset();

        // Apply the free-look view yaw before steering is sampled.
        FreeLook.Result look = freeLook.tick(SkiKeys.freeLookDown(), player.m_146908_());
        // Moves the player's yaw by the difference to the free-look view yaw, passed through
        // Mth.m_14177_, rather than assigning it. This runs before steerYaw is chosen.
        player.m_146922_(player.m_146908_() + Mth.m_14177_(look.viewYaw() - player.m_146908_()));

        float steerYaw = Float.isNaN(steerYawOverride) ? look.steerYaw() : steerYawOverride;
        // A fresh run rebuilds the motion from the current steer yaw and clears lastSent, so the
        // first pose is always sent.
        if (fresh) {
            rider = player;
            motion = SkiMovement.Motion.start(steerYaw);
            lastSent = null;
            // Start from rest horizontally.
            Vec3 velocity = player.m_20184_();
            // Only horizontal velocity is zeroed; vertical speed carries over.
            player.m_20334_(0.0, velocity.f_82480_, 0.0);
        }

        // Passes the speed from before this tick's step, which decides whether the buttons plant
        // or stay with vanilla.
        Plant plant = PoleInput.tick(player, motion.state().speed());
        motion = SkiMovement.tick(player, motion, new SkiInput(steerYaw, edge, brake, push), plant);

        // A plant keeps showing for six ticks. Set on tick t, the counter falls to 5, 4, 3, 2, 1
        // on the following plant-free ticks and hits 0 on the sixth, clearing the plant. A new
        // plant restarts the count. Plants made while crashed are not shown.
        if (plant != Plant.NONE && !crashed()) {
            shownPlant = plant;
            shownPlantTicks = PLANT_SHOW_TICKS;
        } else if (shownPlantTicks > 0 && --shownPlantTicks == 0) {
            shownPlant = Plant.NONE;
        }
        publish(player);
        return true;
    }

    // Apply the pose locally and send it only when it noticeably changed.
    private static void publish(Player player) {
        float yaw = motion.state().skiYaw();
        boolean crashed = crashed();
        // While crashed, braking is forced off, no plant is shown and the motion's impact is
        // carried; otherwise impact is 0.
        SkiPosePacket pose = new SkiPosePacket(yaw, brake && !crashed, crashed, PoleInput.held(player),
                crashed ? Plant.NONE : shownPlant, crashed ? (float) motion.impact() : 0.0f);
        SkiData.clientSetPose(player, pose);

        // A yaw change of 1.0 or less, as measured by Mth.m_14145_, is not sent on its own. Any
        // change in braking, crashed, poles or plant is sent, but a change in impact alone is not.
        boolean changed = lastSent == null
                || Mth.m_14145_(lastSent.skiYaw(), yaw) > 1.0f
                || lastSent.braking() != pose.braking()
                || lastSent.crashed() != pose.crashed()
                || lastSent.poles() != pose.poles()
                || lastSent.plant() != pose.plant();
        if (changed) {
            lastSent = pose;
            SkiNetwork.sendPose(pose);
        }
    }

    // Leaving a world drops the ski visuals of its players, as ClientLifts drops its lines.
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { SkiData.clientClear(); }

    // Reads the movement keys as ski input and keeps them from moving the player.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInput(MovementInputUpdateEvent event) {
        // Only the local player's input is rewritten.
        if (!(event.getEntity() instanceof LocalPlayer player)) return;
        Input input = event.getInput();
        // Outside a run the input is left alone unless the published pose says crashed. In that
        // case movement is frozen.
        if (!SkiData.isSkiing(player)) {
            // A crashed player can't move.
            if (SkiData.visual(player).crashed()) {
                input.f_108566_ = 0.0f;
                input.f_108567_ = 0.0f;
                input.f_108572_ = false;
                player.m_6858_(false);
            }
            return;
        }
        // Undo the sneaking slowdown before reading the keys.
        float damping = player.m_108635_()
                ? Mth.m_14036_(0.3f + EnchantmentHelper.m_220302_(player), 0.0f, 1.0f) : 1.0f;
        // While sneaking, damping is 0.3 plus the enchantment bonus, clamped to 0 to 1; otherwise
        // it is 1. fullImpulse uses it to recover the unslowed key values.
        float steer = SkiRules.fullImpulse(input.f_108566_, damping);
        float thrust = SkiRules.fullImpulse(input.f_108567_, damping);
        // The sign is flipped, so steering input maps to the opposite edge value.
        edge = -steer;
        // Thrust must pass ±0.5 to count. A full back key (-1) brakes, a full forward key (+1)
        // pushes, and anything between does neither.
        brake = thrust < -0.5f;
        push = thrust > 0.5f;
        // Hold still while editing a sign.
        if (Minecraft.m_91087_().f_91080_ instanceof SignScreen) {
            edge = 0.0f;
            brake = true;
            push = false;
            input.f_108572_ = false;
        }
        // Cleared after reading, so the keys steer the skis but don't also walk the player.
        input.f_108566_ = 0.0f;
        input.f_108567_ = 0.0f;
        player.m_6858_(false);
        if (crashed()) {
            input.f_108572_ = false;
        }
    }

    // Reset when the player stops skiing.
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // A run ends when there is no player or SkiData no longer reports skiing. The pose fields
        // (edge, brake, push, lastSent) are left as they are; a fresh travel clears lastSent.
        if (event.phase != TickEvent.Phase.END) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !SkiData.isSkiing(player)) {
            motion = null;
            rider = null;
            shownPlant = Plant.NONE;
            shownPlantTicks = 0;
            PoleInput.reset();
        }
    }
}
