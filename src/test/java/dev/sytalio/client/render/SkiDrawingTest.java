/*
 * Renders a client player holding ski poles before and after the client is told it wears skis. It
 * checks that the player renderer draws the skis and poles, that SkiPose sets the leg value and
 * that the poles' skiing item property flips from 0 to 1. Then, in first person, it posts the
 * after-entities render stage and the hand event. It checks that the skis draw into the client's
 * main buffer and that the pole draw replaces the vanilla hand. The client learns the gear only
 * through SkiData.clientAccept. The finally clears the client player and syncs NONE, so the shared
 * GAME no longer treats this player as skiing.
 */
package dev.sytalio.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.sytalio.SytaLio;
import dev.sytalio.common.SkiData;
import dev.sytalio.net.SkiSyncPacket;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.Plant;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** S8: a clipped player's gear is drawn, in third and first person, and the limbs posed. */
class SkiDrawingTest {

    private static final StandInLauncher GAME = StandInLauncher.boot();

    /**
     * Sends the client a sync for this player's entity id with the given gear. The flag before the
     * plant is set only when the gear is SKIS; the remaining fields are held fixed.
     */
    private static void sync(LocalPlayer player, Gear gear) {
        SkiData.clientAccept(new SkiSyncPacket(player.m_19879_(), gear, "", false, 0f, false, false, gear == Gear.SKIS, Plant.NONE));
    }

    @Test
    void s8AClippedPlayerGetsSkisAndPolesDrawnAndPosedInEveryView() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = new LocalPlayer(new ClientLevel(Level.f_46428_), new GameProfile(UUID.randomUUID(), "me"));
        me.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SytaLio.SKI_POLES.get()));
        // Built from the same textures the gear is drawn with, so each buffer can be asked what
        // was drawn with each texture.
        RenderType skis = RenderType.m_110458_(DesignTextures.get(Gear.SKIS, ""));
        RenderType poles = RenderType.m_110458_(PoleModel.TEXTURE);
        // The skiing item property is read from the poles. It must give 0 before the sync and 1
        // after it.
        ResourceLocation skiing = new ResourceLocation("sytalio", "skiing");
        try {
            // The layer the mod added to the player renderer at the start draws the skis and poles.
            PlayerRenderer renderer = (PlayerRenderer) mc.m_91290_().getSkinMap().get("default");
            MultiBufferSource.BufferSource third = new MultiBufferSource.BufferSource();
            // The first render happens before any sync. The client holds no gear for this player
            // yet, so the skis texture must stay undrawn.
            renderer.m_7392_(me, 0f, 1f, new PoseStack(), third, 0xF000F0);
            third.m_109912_(skis);
            third.m_109912_(poles);
            assertTrue(third.drawn(skis).isEmpty(), "nothing drawn before the clip");
            // Until the client knows the player as skiing, the poles' skiing property reads 0.
            assertEquals(0f, ItemProperties.m_117829_(SytaLio.SKI_POLES.get(), skiing).m_142187_(me.m_21205_(), null, me, 0));

            // The same render after the sync must now draw both the skis and the poles into the
            // same buffer.
            sync(me, Gear.SKIS);
            renderer.m_7392_(me, 0f, 1f, new PoseStack(), third, 0xF000F0);
            third.m_109912_(skis);
            third.m_109912_(poles);
            assertFalse(third.drawn(skis).isEmpty());
            assertFalse(third.drawn(poles).isEmpty());
            // The limb pose the model hook asks for: skis pitch the legs.
            SkiPose.apply(renderer.m_7200_(), me);
            // After SkiPose.apply, this value on the renderer's model must be -0.2, the pose the
            // skis give.
            assertEquals(-0.2f, renderer.m_7200_().f_102813_.f_104203_, 1e-6);
            assertEquals(1f, ItemProperties.m_117829_(SytaLio.SKI_POLES.get(), skiing).m_142187_(me.m_21205_(), null, me, 0));

            // In first person, the skis are drawn after the entities and the poles replace the hand.
            mc.f_91074_ = me;
            // Both first-person checks need mc's player to be me and the camera in first person.
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            // Posting the after-entities stage draws the skis into the client's own buffer source,
            // so drawn is read from there and not from a local buffer.
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                    new PoseStack(), 1f, new Camera(), null));
            assertFalse(mc.m_91269_().m_110104_().drawn(skis).isEmpty());
            MultiBufferSource.BufferSource hand = new MultiBufferSource.BufferSource();
            RenderHandEvent event = new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), hand, 0xF000F0);
            MinecraftForge.EVENT_BUS.post(event);
            hand.m_109912_(poles);
            // A cancelled hand event keeps the vanilla hand from drawing. The poles are then found
            // drawn into the event's own buffer.
            assertTrue(event.isCanceled(), "the vanilla hand is not drawn");
            assertFalse(hand.drawn(poles).isEmpty());
        } finally {
            mc.f_91074_ = null;
            // Syncing NONE takes the gear off this player on the client, so the pole property and
            // layer stop treating it as skiing.
            sync(me, Gear.NONE);
        }
    }
}
