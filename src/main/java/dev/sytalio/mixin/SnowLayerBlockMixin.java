/*
 * Replaces the snow layer's placement state whenever HandSnow.takes accepts the level and the
 * context's position. It returns HandSnow.placement for that context and skips the vanilla state,
 * and otherwise the vanilla placement runs.
 */
package dev.sytalio.mixin;

import dev.sytalio.common.snow.HandSnow;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The snow item used on sloped snow places sloped snow. Only the state is chosen here, so the rest
 * of the block item's placing (adventure mode, place events) still applies.
 */
@Mixin(SnowLayerBlock.class)
public abstract class SnowLayerBlockMixin {

    /** SnowLayerBlock.getStateForPlacement. */
    @Inject(method = "m_5573_", at = @At("HEAD"), cancellable = true)
    private void sytalio$slopedSnow(BlockPlaceContext context, CallbackInfoReturnable<BlockState> cir) {
        // HandSnow is asked about the context's position in its level. When it declines, nothing
        // is set and the vanilla state computation follows.
        if (HandSnow.takes(context.m_43725_(), context.m_8083_())) cir.setReturnValue(HandSnow.placement(context));
    }
}
