// Stand-in for Minecraft's CubeDeformation: how far a box grows past its size on each axis, in pixels.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    /** No growth. */
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0F);

    final float growX;
    final float growY;
    final float growZ;

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    public CubeDeformation(float growX, float growY, float growZ) {
        this.growX = growX;
        this.growY = growY;
        this.growZ = growZ;
    }

    /** Grown further by the amount on every axis. */
    public CubeDeformation m_171469_(float grow) {
        return new CubeDeformation(growX + grow, growY + grow, growZ + grow);
    }
}
