/*
 * Changes two player queries for riders. The vanilla edge back-off is skipped for a skier whose
 * move SkiRules.edgeGuards refuses. The stop-riding check answers false while the vehicle is a
 * ChairEntity, so crouching does not dismount.
 */
package dev.sytalio.mixin;

import dev.sytalio.common.SkiData;
import dev.sytalio.common.lift.ChairEntity;
import dev.sytalio.ski.SkiRules;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A skier backs off from edges only while slow enough for the edge guards; a chair rider never crouches off. */
@Mixin(Player.class)
public abstract class PlayerMixin {

    /** Player.maybeBackOffFromEdge: the move is kept as it is when a skier is too fast for the guards. */
    @Inject(method = "m_5763_", at = @At("HEAD"), cancellable = true)
    private void sytalio$edgeGuards(Vec3 move, MoverType type, CallbackInfoReturnable<Vec3> cir) {
        Player player = (Player) (Object) this;
        // SkiRules is given only the move's horizontal length. When it refuses, the move is
        // returned as it is and the vanilla back-off never runs. A non-skier, or a skier it
        // accepts, gets the vanilla check.
        if (SkiData.isSkiing(player) && !SkiRules.edgeGuards(move.m_165924_())) cir.setReturnValue(move);
    }

    /** Player.wantsToStopRiding: crouching on a chair is LiftBoarding's to judge, so it never dismounts. */
    @Inject(method = "m_36342_", at = @At("HEAD"), cancellable = true)
    private void sytalio$staySeated(CallbackInfoReturnable<Boolean> cir) {
        // Any other vehicle, or none, leaves the vanilla answer in place.
        if (((Player) (Object) this).m_20202_() instanceof ChairEntity) cir.setReturnValue(false);
    }
}
