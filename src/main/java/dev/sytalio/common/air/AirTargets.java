package dev.sytalio.common.air;

import dev.sytalio.common.pipe.HoseBlockEntity;
import dev.sytalio.common.snow.SnowGunBlockEntity;
import dev.sytalio.common.snow.SnowmakingSettings;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Where air may go. When power is required, anywhere; otherwise the air is
 * free and goes only to this mod's own plumbing — a gun and a hose.
 */
public final class AirTargets
{
    private AirTargets() {}

    public static boolean allowed(BlockEntity target)
    {
        // Read on every call. Air that power paid for may go anywhere, while free air goes only to
        // guns and hoses, e.g. never to a chest.
        return SnowmakingSettings.requirePower()
            || target instanceof SnowGunBlockEntity
            || target instanceof HoseBlockEntity;
    }
}
