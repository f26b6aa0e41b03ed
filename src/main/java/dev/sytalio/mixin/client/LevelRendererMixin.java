/*
 * Runs after the renderer records a block change. It asks SnowRedraw whether the change concerns
 * snow, and if so marks a box of blocks around the position for rebuilding, so that sloped snow
 * nearby is reshaped.
 */
package dev.sytalio.mixin.client;

import dev.sytalio.common.snow.SnowWorld;
import dev.sytalio.snow.SnowRedraw;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A change of snow redraws the sloped snow around it, whose shape follows its neighbours. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /** LevelRenderer.blockChanged. */
    @Inject(method = "m_109544_", at = @At("TAIL"))
    private void sytalio$snowRedraw(BlockGetter level, BlockPos pos, BlockState old, BlockState now, int flags,
                                    CallbackInfo ci) {
        // Three facts decide the redraw: whether the old state was snow, whether the new one is,
        // and whether the block directly below the position is snow.
        if (SnowRedraw.needed(SnowWorld.isSnow(old), SnowWorld.isSnow(now), SnowWorld.isSnow(level.m_8055_(pos.m_7495_())))) {
            // The box is six ints in the order the renderer's dirty-marking call takes them, the
            // minimum x, y and z followed by the maximum x, y and z.
            int[] box = SnowRedraw.range(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            ((LevelRenderer) (Object) this).m_109494_(box[0], box[1], box[2], box[3], box[4], box[5]);
        }
    }
}
