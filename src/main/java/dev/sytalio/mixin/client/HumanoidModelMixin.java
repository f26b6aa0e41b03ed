/*
 * Once the humanoid model has set its limb rotations for a frame, hands the model and the living
 * entity to SkiPose.apply. Because the injection sits at the tail, the vanilla rotations are
 * already in place to be changed.
 */
package dev.sytalio.mixin.client;

import dev.sytalio.client.render.SkiPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Poses a skier's limbs once the model has set its own pose, before a player model copies the limbs to its layers. */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

    /** HumanoidModel.setupAnim (the erased one, not the bridge). */
    @Inject(method = "m_6973_(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void sytalio$skiPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                 float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Every humanoid model reaches this call, whatever entity it draws. Only the model and the
        // entity are passed on, and the animation values are not.
        SkiPose.apply((HumanoidModel<?>) (Object) this, entity);
    }
}
