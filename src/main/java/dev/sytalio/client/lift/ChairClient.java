/*
 * Installs move as the chair entity's client-side mover when the client sets up, and registers a
 * renderer for chairs that draws nothing. move puts a chair onto its synced line: the client copy
 * of that line supplies the path, the displayed clock and the swing, and the chair is placed at
 * the matching spot with a sideways shift from the swing. It also shows the seated message once
 * per chair.
 */
package dev.sytalio.client.lift;

import dev.sytalio.common.lift.ChairEntity;
import dev.sytalio.common.lift.LiftRegistry;
import dev.sytalio.lift.Carriers;
import dev.sytalio.lift.LiftPath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "sytalio", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
final class ChairClient {

    private ChairClient() {}

    /**
     * Hands move to ChairEntity through its static clientMover field; chairs are moved by this
     * method only after this setup event has run.
     */
    @SubscribeEvent public static void setup(FMLClientSetupEvent event) { ChairEntity.clientMover = ChairClient::move; }

    // The chair entity renders nothing of itself.
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer((EntityType) LiftRegistry.CHAIR.get(), NoopRenderer::new);
    }

    /**
     * Starts at 0 and is only overwritten here, so the message does not repeat while the same
     * chair id keeps coming back.
     */
    private static int told; // id of the chair the seated hint was last shown for

    private static void move(ChairEntity chair) {
        // This return leaves the whole method, so an unbound chair neither moves nor shows the
        // seated hint.
        if (chair.line() == null) return;
        // If the client holds no line with this id, the chair stays where it is, but the hint
        // check below still runs.
        ClientLifts.line(chair.line()).ifPresent(line -> {
            double length = line.path().length();
            // The distance along the path comes from the chair's carrier index, the clock's
            // travel, the number of carriers that fit the path length at the carrier spacing, and
            // that length; at() turns the distance into a spot on the path.
            LiftPath.Spot grip = line.path().at(Carriers.distance(
                    chair.carrier(), line.clock().travel(), Carriers.count(length, line.carrier().spacing()), length));
            // A partial tick of 1 takes this tick's swing without blending in the previous one.
            double radians = line.swing(1f) * 0.017453292F;
            // The shift is -hang × sin(angle); with hang 2 and a 30 degree swing it is -2 × 0.5 =
            // -1, and at 0 degrees it is 0.
            chair.place(grip, line.carrier(), -line.carrier().hang() * Math.sin(radians));
        });
        LocalPlayer self = Minecraft.m_91087_().f_91074_;
        // The chair's f_19797_ must be above 2 and its id must differ from told, so each new chair
        // shows the hint once.
        if (self != null && self.m_20202_() == chair && told != chair.m_19879_() && chair.f_19797_ > 2) {
            told = chair.m_19879_();
            Minecraft.m_91087_().f_91065_.m_93063_(
                    Component.m_237115_("message.sytalio.lift.seated"), false);
        }
    }
}
