package dev.sytalio.client.render;

import dev.sytalio.common.SkiData;
import dev.sytalio.ski.Gear;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * First-person gear for the local player, who is not drawn through {@link SkiLayer} in a
 * first-person view.
 *
 * <p>The skis and board are drawn in world space after the entities, into the level's buffer
 * source, and flushed right away. The ski poles replace the main hand in the hand render event.
 */
@Mod.EventBusSubscriber(modid = "sytalio", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FirstPersonGear {

    private FirstPersonGear() {}

    /** Draws the skis/board in world space after the entities, in first person only. */
    @SubscribeEvent
    public static void skis(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // This handler fires for every level stage, so the after-entities pass is the only one
        // that draws, once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // Skip with no local player or outside first person, since in other views the player layer
        // draws the gear.
        if (player == null
                || !mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        SkiLayer.renderOwn(event.getPoseStack(), mc.m_91269_().m_110104_(), player, event.getPartialTick(), event.getCamera().m_90583_());
    }

    /** While skiing with poles, cancels the vanilla first-person hand and draws the poles in its place. */
    @SubscribeEvent
    public static void poles(RenderHandEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Only the main-hand pass is replaced. The off-hand pass is left alone, so both poles come
        // from one call and are drawn once.
        if (player == null || player.m_20145_() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!SkiData.holdsPoles(player)) {
            return;
        }
        SkiData.Visual visual = SkiData.visual(player);
        // Poles only show with skis while skiing. Otherwise the vanilla hand renders unchanged.
        if (visual.gear() != Gear.SKIS || !SkiData.isSkiing(player)) {
            return;
        }
        // The poles replace the vanilla hand while skiing.
        event.setCanceled(true);
        SkiLayer.renderOwnPoles(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), visual);
    }
}
