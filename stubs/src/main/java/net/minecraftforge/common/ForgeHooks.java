// Stand-in for Forge's ForgeHooks: the hook vanilla calls when a living entity lands.
package net.minecraftforge.common;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingFallEvent;

public class ForgeHooks {
    /**
     * Posts a {@link LivingFallEvent}: null when it was cancelled, else the distance and damage
     * multiplier the listeners left.
     */
    @Nullable
    public static float[] onLivingFall(LivingEntity entity, float distance, float damageMultiplier) {
        LivingFallEvent event = new LivingFallEvent(entity, distance, damageMultiplier);
        return MinecraftForge.EVENT_BUS.post(event) ? null
                : new float[] {event.getDistance(), event.getDamageMultiplier()};
    }
}
