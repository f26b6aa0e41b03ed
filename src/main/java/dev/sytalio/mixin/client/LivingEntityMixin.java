/*
 * At the start of every living entity's travel step, lets SkiController move the local player
 * while skiing. When it returns true the vanilla travel is cancelled for that tick, and when it
 * returns false the vanilla travel runs as usual.
 */
package dev.sytalio.mixin.client;

import dev.sytalio.client.SkiController;
import dev.sytalio.common.SkiData;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The local player on skis is moved by SkiController instead of the vanilla travel. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /** LivingEntity.travel. */
    @Inject(method = "m_7023_", at = @At("HEAD"), cancellable = true)
    private void sytalio$ski(Vec3 input, CallbackInfo ci) {
        // Only the client's own player qualifies, and only while skiing. Other players and mobs
        // never reach SkiController.
        if ((Object) this instanceof LocalPlayer player && SkiData.isSkiing(player) && SkiController.travel(player)) {
            ci.cancel();
        }
    }
}
