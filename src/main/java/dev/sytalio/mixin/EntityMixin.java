/*
 * Changes the start of the entity's movement-emission query. For a player that SkiData reports as
 * skiing it returns NONE and skips the vanilla answer, and every other entity keeps the vanilla
 * result.
 */
package dev.sytalio.mixin;

import dev.sytalio.common.SkiData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Riding on skis is not walking: no walked distance, steps or step sounds. */
@Mixin(Entity.class)
public abstract class EntityMixin {

    /** Entity.getMovementEmission: a skiing player's movement gives off nothing. */
    @Inject(method = "m_142319_", at = @At("HEAD"), cancellable = true)
    private void sytalio$notWalking(CallbackInfoReturnable<Entity.MovementEmission> cir) {
        // The cast to Object lets the mixin class test its target's runtime type. Without it, the
        // compiler rejects instanceof between unrelated classes.
        if ((Object) this instanceof Player player && SkiData.isSkiing(player)) {
            cir.setReturnValue(Entity.MovementEmission.NONE);
        }
    }
}
