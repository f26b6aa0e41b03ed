// Stand-in for Minecraft's ParticleTypes: the particles the mod spawns.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    public static final SimpleParticleType f_123810_ = of("end_rod");
    public static final SimpleParticleType f_175821_ = of("snowflake");

    /**
     * These are not registered in any registry here, unlike Minecraft's particle types.
     */
    private static SimpleParticleType of(String name) {
        return new SimpleParticleType(new ResourceLocation("minecraft", name));
    }
}
