/*
 * Registers the trail sign renderer on the client's mod event bus, pairing the sign block entity
 * type held in SignRegistry with TrailSignRenderer's constructor so each sign block entity is
 * drawn by it.
 */
package dev.sytalio.client.sign;

import dev.sytalio.common.sign.SignRegistry;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
final class SignRenderers {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // TrailSignRenderer::new builds each renderer.
        event.registerBlockEntityRenderer(SignRegistry.ENTITY.get(), TrailSignRenderer::new);
    }

    private SignRenderers() {}
}
