// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates (hurt tint, white flash) vertices carry.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No tint and no flash: u 0, v 10. */
    public static final int f_118083_ = 10 << 16;
}
