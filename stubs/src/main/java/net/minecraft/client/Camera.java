// Stand-in for Minecraft's Camera: where the view is, which way it looks, whose view it is and whether it is detached.
package net.minecraft.client;

import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    /** How far a detached (third-person) camera stands behind the eyes. */
    private static final double BACK = 4.0;

    private Vec3 position = Vec3.f_82478_;
    private Entity entity;
    private boolean detached;
    private float yRot;
    private float xRot;

    /**
     * Puts the camera at the entity's eyes looking its way; a mirrored view turns it round, and a
     * detached one steps back from the eyes.
     */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        // This stub ignores the partial tick and takes the current rotation and eye position,
        // while Minecraft's Camera interpolates them between the last two ticks.
        m_90572_(entity.m_146908_() + (mirrored ? 180 : 0), mirrored ? -entity.m_146909_() : entity.m_146909_());
        m_90584_(entity.m_20185_(), entity.m_20186_() + entity.m_20192_(), entity.m_20189_());
        // The camera steps back the full distance here, and the stub never reads the level, while
        // Minecraft shortens the distance by casting rays so the camera stops at blocks.
        if (detached) m_90568_(-BACK, 0, 0);
    }

    protected void m_90572_(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void m_90584_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    /** Moves the camera along its own axes: forward, up and to the left. */
    protected void m_90568_(double forward, double up, double left) {
        Vector3f f = m_253058_();
        Vector3f u = upVector();
        Vector3f l = leftVector();
        m_90584_(position.f_82479_ + f.x() * forward + u.x() * up + l.x() * left,
                position.f_82480_ + f.y() * forward + u.y() * up + l.y() * left,
                position.f_82481_ + f.z() * forward + u.z() * up + l.z() * left);
    }

    public Vec3 m_90583_() {
        return position;
    }

    public Entity m_90592_() {
        return entity;
    }

    public boolean m_90594_() {
        return detached;
    }

    /** The unit vector the camera looks along. */
    public Vector3f m_253058_() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    private Vector3f upVector() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vector3f((float) (-Math.sin(yaw) * Math.sin(pitch)), (float) Math.cos(pitch),
                (float) (Math.cos(yaw) * Math.sin(pitch)));
    }

    private Vector3f leftVector() {
        double yaw = Math.toRadians(yRot);
        return new Vector3f((float) Math.cos(yaw), 0, (float) Math.sin(yaw));
    }
}
