// Stand-in for Minecraft's LightTexture: packs block light and sky light into one int.
package net.minecraft.client.renderer;

public final class LightTexture {
    /** Block light in bits 4 to 7, sky light in bits 20 to 23. */
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
