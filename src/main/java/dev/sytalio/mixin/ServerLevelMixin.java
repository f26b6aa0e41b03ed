/*
 * Runs Storms.tickChunk at the start of every chunk tick on a server level, so it comes before
 * that chunk's vanilla work for the tick. Only the level and the chunk are passed on, and the
 * random tick speed is not.
 */
package dev.sytalio.mixin;

import dev.sytalio.common.snow.Storms;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Storms lay and settle snow in every ticking chunk, every server tick. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {

    /** ServerLevel.tickChunk. */
    @Inject(method = "m_8714_", at = @At("HEAD"))
    private void sytalio$storms(LevelChunk chunk, int randomTickSpeed, CallbackInfo ci) {
        // This is the ServerLevel whose chunk is being ticked. The double cast gets past the
        // compiler's type check on the mixin class.
        Storms.tickChunk((ServerLevel) (Object) this, chunk);
    }
}
