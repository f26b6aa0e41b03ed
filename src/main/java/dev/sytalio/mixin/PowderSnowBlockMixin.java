/*
 * Forces the powder-snow walk check to true for any player that SkiData reports as clipped in, so
 * that player is held up on the snow. Other entities and players who are not clipped in keep the
 * vanilla check.
 */
package dev.sytalio.mixin;

import dev.sytalio.common.SkiData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.PowderSnowBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player with skis or a board clipped on stands on powder snow. */
@Mixin(PowderSnowBlock.class)
public abstract class PowderSnowBlockMixin {

    /** PowderSnowBlock.canEntityWalkOnPowderSnow. */
    @Inject(method = "m_154255_", at = @At("HEAD"), cancellable = true)
    private static void sytalio$skisFloat(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // The target method is static, so the entity comes in as an argument rather than as this.
        if (entity instanceof Player player && SkiData.isClipped(player)) cir.setReturnValue(true);
    }
}
