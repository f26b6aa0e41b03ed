package dev.sytalio.client.render;

import dev.sytalio.ski.Gear;

import net.minecraft.resources.ResourceLocation;

/**
 * Maps gear and a design name to a texture. Only the gear picks the texture; {@code design}
 * is currently unused.
 */
public final class DesignTextures {

    private static final ResourceLocation SKIS = new ResourceLocation("sytalio", "textures/entity/skis.png");
    private static final ResourceLocation SNOWBOARD = new ResourceLocation("sytalio", "textures/entity/snowboard.png");

    private DesignTextures() {}

    /**
     * Any gear other than SNOWBOARD gets the ski texture, including NONE, though the shown callers
     * skip NONE before asking.
     */
    public static ResourceLocation get(Gear gear, String design) {
        return gear == Gear.SNOWBOARD ? SNOWBOARD : SKIS;
    }
}
