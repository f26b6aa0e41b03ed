/*
 * On the end phase of each client tick, when a level is loaded and the client check passes, every
 * player in the level is processed from its SkiData visual. Skiing players have two fields zeroed;
 * skiing or crashed players then get a body yaw from SkiRules and a burst of snow particles sized
 * by SkiRules.sprayCount.
 */
package dev.sytalio.client.render;

import dev.sytalio.common.SkiData;
import dev.sytalio.common.Terrain;
import dev.sytalio.ski.SkiRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side skiing effects, applied to every player each client tick: the body turned
 * toward the skis and snow spray from the ski data.
 */
@Mod.EventBusSubscriber(modid = "sytalio", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SkiEffects {

    private SkiEffects() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (event.phase != TickEvent.Phase.END || level == null || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        for (AbstractClientPlayer player : level.m_6907_()) {
            SkiData.Visual visual = SkiData.visual(player);
            if (SkiData.isSkiing(player)) {
                // No walk bobbing while skiing.
                player.f_36100_ = 0.0F;
                player.f_36099_ = 0.0F;
            }
            // Crashed players who are no longer skiing still turn and spray, so the effects carry
            // through a crash.
            if (!SkiData.isSkiing(player) && !visual.crashed()) {
                continue;
            }
            // Turn the body toward the ski heading.
            float body = SkiRules.bodyYaw(visual.gear(), visual.goofy(), visual.skiYaw());
            player.f_20883_ = player.f_20884_ + Mth.m_14177_(body - player.f_20884_);

            // Both deltas feed the spray count through their horizontal length and also carry the
            // particles along at half that rate.
            double dx = player.m_20185_() - player.f_19854_;
            double dz = player.m_20189_() - player.f_19856_;
            double horizontal = Math.hypot(dx, dz);
            int spray = SkiRules.sprayCount(visual.braking(), horizontal);
            RandomSource random = player.m_217043_();
            if (spray > 0) {
                // Particles start 0.1 above the snow surface, found from the player's y plus the
                // snow depth over the feet.
                double snowTop = player.m_20186_() + Terrain.snowOverFeet(player);
                for (int i = 0; i < spray; i++) {
                    // For example, with dx = 0.4, each particle starts within 0.5 of the player on
                    // x and z, moves at 0.2 ± 0.05 on x, and rises at 0.05 to 0.15.
                    level.m_7106_(ParticleTypes.f_175821_,
                            player.m_20185_() + (random.m_188500_() - 0.5),
                            snowTop + 0.1,
                            player.m_20189_() + (random.m_188500_() - 0.5),
                            dx * 0.5 + (random.m_188500_() - 0.5) * 0.1,
                            0.05 + random.m_188500_() * 0.1,
                            dz * 0.5 + (random.m_188500_() - 0.5) * 0.1);
                }
            }
        }
    }
}
