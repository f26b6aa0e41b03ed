/*
 * Digs snow when the player attacks while holding a snow shovel. A click cancels the vanilla
 * attack and digs once, and each client tick digs again while attack stays held on keyboard or
 * controller. Both paths pick the target through aimed() and send through dig(). They share the
 * game time stored in next, so clicks and held repeats are throttled together to one dig request
 * per PACE ticks.
 */
package dev.sytalio.client;

import dev.sytalio.client.cat.CatClient;
import dev.sytalio.common.snow.SnowStacks;
import dev.sytalio.item.SnowShovelItem;
import dev.sytalio.net.SkiNetwork;
import dev.sytalio.net.snow.ShovelDigPacket;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Attacking with the snow shovel in hand digs the aimed snow, repeating while the
// button is held.
@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT)
public final class ShovelInput {
    private static final int PACE = 4; // ticks between digs
    /**
     * Game time from which the next dig may go out. It starts at 0, so the first dig is not held
     * back.
     */
    private static long next;

    private ShovelInput() {}

    @Nullable
    private static BlockPos aimed() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Any failed check returns null and leaves the click to vanilla. The checks are: no player
        // or level, the m_5833_ test, a non-null CatClient.driven(), a held item that isn't a
        // SnowShovelItem, or a crosshair that isn't on a block.
        if (player == null || minecraft.f_91073_ == null || player.m_5833_()
                || CatClient.driven() != null
                || !(player.m_21205_().m_41720_() instanceof SnowShovelItem)
                || !(minecraft.f_91077_ instanceof BlockHitResult hit)
                || hit.m_6662_() == HitResult.Type.MISS) {
            return null;
        }
        // Only the aimed position is returned, and only when SnowStacks.target finds something
        // there. What target returns is used solely as that check.
        return SnowStacks.target(minecraft.f_91073_, hit.m_82425_()) == null ? null : hit.m_82425_();
    }

    // Sends one dig request, paced by game time.
    private static void dig(BlockPos at) {
        Minecraft minecraft = Minecraft.m_91087_();
        long now = minecraft.f_91073_.m_46467_();
        // With next at 104, times 100 to 103 are skipped and 104 digs, setting next to 108. If
        // next is more than PACE ahead of now, as when game time is lower than before, the dig
        // still goes out and pacing restarts.
        if (now < next && next - now <= PACE) return;
        next = now + PACE;
        SkiNetwork.sendToServer(new ShovelDigPacket(at));
        minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Only attack clicks are claimed; use clicks pass through. Cancelling keeps vanilla from
        // acting on the same block as well.
        BlockPos at = event.isAttack() ? aimed() : null;
        if (at != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
            dig(at);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Held digging is skipped while a screen is open.
        if (event.phase != TickEvent.Phase.END || minecraft.f_91080_ != null) return;
        // Polls the held button so digging repeats between click events. Both paths share dig's
        // pacing.
        if (!minecraft.f_91066_.f_92096_.m_90857_() && !SkiKeys.controllerAttackDown()) return;
        BlockPos at = aimed();
        if (at != null) dig(at);
    }
}
