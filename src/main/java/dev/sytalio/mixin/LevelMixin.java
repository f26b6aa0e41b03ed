/*
 * Hooks the return of the setBlock that takes a depth, so that every block change a server level
 * makes is passed to SnowConversion.placed with its position and new state. Client levels and
 * changes that setBlock refused are never reported.
 */
package dev.sytalio.mixin;

import dev.sytalio.common.snow.SnowConversion;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Every block the server sets is shown to SnowConversion at once, whatever the update flags. */
@Mixin(Level.class)
public abstract class LevelMixin {

    /** Level.setBlock with its recursion depth, which every setBlock goes through. */
    @Inject(method = "m_6933_", at = @At("RETURN"))
    private void sytalio$snowPlaced(BlockPos pos, BlockState state, int flags, int depth,
                                    CallbackInfoReturnable<Boolean> cir) {
        // A false return means no block was changed, so nothing is reported. The ServerLevel test
        // keeps client levels out.
        if (cir.getReturnValue() && (Object) this instanceof ServerLevel level) {
            SnowConversion.placed(level, pos, state);
        }
    }
}
