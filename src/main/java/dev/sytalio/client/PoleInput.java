package dev.sytalio.client;

import dev.sytalio.common.SkiData;
import dev.sytalio.common.SkiMovement;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.Plant;
import dev.sytalio.ski.PoleTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Turns the attack/use buttons into pole plants while skiing with poles, cancelling
// the vanilla interaction while it claims them.
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class PoleInput {
    // Below this speed the skier counts as standing still.
    private static final double STOPPED_SPEED = 0.05;

    /**
     * Shared across ticks. It is reset whenever the buttons aren't claimed or a screen is open, so
     * it never carries state across such a gap.
     */
    private static final PoleTracker TRACKER = new PoleTracker();
    /**
     * Set by the input event between ticks and consumed by the next tick(), so a click too short
     * to be seen as held still plants.
     */
    private static boolean leftTapped;
    private static boolean rightTapped;

    private PoleInput() {}

    /**
     * All three checks must pass. This also decides the poles flag in the published pose.
     */
    static boolean held(Player player) {
        return SkiData.visual(player).gear() == Gear.SKIS
                && SkiData.isSkiing(player)
                && SkiData.holdsPoles(player);
    }

    // While moving the buttons always plant; at rest they are left to vanilla when
    // the crosshair is on something other than ski snow or ice.
    private static boolean claimsButtons(Player player, double speed) {
        // The check is written as !(speed < STOPPED_SPEED) rather than speed >= STOPPED_SPEED, so
        // a NaN speed counts as moving.
        return held(player)
                && (!(speed < STOPPED_SPEED) || !facingSomethingUsable());
    }

    private static boolean facingSomethingUsable() {
        Minecraft minecraft = Minecraft.m_91087_();
        HitResult hit = minecraft.f_91077_;
        // With no hit, no level or a miss there is nothing to use, so the poles keep the buttons
        // even at rest.
        if (hit == null || minecraft.f_91073_ == null || hit.m_6662_() == HitResult.Type.MISS) {
            return false;
        }
        if (hit instanceof BlockHitResult block) {
            BlockState state = minecraft.f_91073_.m_8055_(block.m_82425_());
            // Ski snow and ice count as nothing to use, so a skier standing on the slope can still
            // plant.
            return !state.m_204336_(SkiMovement.SKI_SURFACE) && !state.m_204336_(SkiMovement.SKI_ICE);
        }
        return true; // an entity under the crosshair
    }

    // Combines taps caught by the input event with the held buttons and feeds them
    // to the tracker.
    static Plant tick(Player player, double speed) {
        // Taps are read and cleared first, so each is used at most once even when the buttons
        // aren't claimed.
        boolean left = leftTapped;
        boolean right = rightTapped;
        leftTapped = false;
        rightTapped = false;
        // No plants while a screen is open; the tracker resets instead.
        Minecraft minecraft = Minecraft.m_91087_();
        if (claimsButtons(player, speed) && minecraft.f_91080_ == null) {
            // The controller's use button counts as left, its attack button as right.
            boolean controllerUse = SkiKeys.controllerUseDown();
            left |= minecraft.f_91066_.f_92096_.m_90857_() || controllerUse;
            // The second key is ignored while the controller's use button is down, so that press
            // counts only as left and not as both sides.
            right |= (minecraft.f_91066_.f_92095_.m_90857_() && !controllerUse) || SkiKeys.controllerAttackDown();
            return TRACKER.tick(left, right);
        }
        TRACKER.reset();
        return Plant.NONE;
    }

    static void reset() {
        TRACKER.reset();
        leftTapped = false;
        rightTapped = false;
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Only attack and use are taken, and only when tick() would claim them; otherwise vanilla
        // handles the press.
        if (player == null || !event.isAttack() && !event.isUseItem()
                || !claimsButtons(player, SkiController.state().speed())) {
            return;
        }
        // Mirrors tick(): the controller's attack is right and its use is left, otherwise attack
        // is left and use is right.
        if (event.isAttack()) {
            if (SkiKeys.controllerAttackDown()) {
                rightTapped = true;
            } else {
                leftTapped = true;
            }
        } else if (SkiKeys.controllerUseDown()) {
            leftTapped = true;
        } else {
            rightTapped = true;
        }
        // Cancelling without a swing stops vanilla from hitting or using anything and from
        // animating the arm.
        event.setCanceled(true);
        event.setSwingHand(false);
    }
}
