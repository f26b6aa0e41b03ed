// Stand-in for Minecraft's PartPose: where a model part's pivot sits and how it is turned, in pixels and radians.
package net.minecraft.client.model.geom;

public final class PartPose {
    /** At the parent's origin, unturned. */
    public static final PartPose f_171404_ = new PartPose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    public final float f_171405_;
    public final float f_171406_;
    public final float f_171407_;
    public final float f_171408_;
    public final float f_171409_;
    public final float f_171410_;

    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.f_171405_ = x;
        this.f_171406_ = y;
        this.f_171407_ = z;
        this.f_171408_ = xRot;
        this.f_171409_ = yRot;
        this.f_171410_ = zRot;
    }

    /** Moved by the offset, unturned. */
    public static PartPose m_171419_(float x, float y, float z) {
        return new PartPose(x, y, z, 0.0F, 0.0F, 0.0F);
    }

    /** At the parent's origin, turned. */
    public static PartPose m_171430_(float xRot, float yRot, float zRot) {
        return new PartPose(0.0F, 0.0F, 0.0F, xRot, yRot, zRot);
    }
}
