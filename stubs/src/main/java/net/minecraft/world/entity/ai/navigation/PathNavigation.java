// Stand-in for Minecraft's PathNavigation: sends a mob in a straight line to a target point; no path finding.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    /** Blocks a mob walks in a tick at a speed factor of 1. */
    private static final double BASE_SPEED = 0.25;
    /** How close, across, counts as there. */
    private static final double ARRIVED = 0.5;

    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Sets off for the point at the speed factor. The way is the straight line there, so it is always
     * taken; the mob's own collisions decide how far it gets.
     */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        // This stub always returns true, while Minecraft searches for a path first and returns
        // false when none is found.
        return true;
    }

    /** The horizontal move for this tick toward the target; none once there. */
    public Vec3 step() {
        if (target == null) return Vec3.f_82478_;
        double dx = target.f_82479_ - mob.m_20185_(), dz = target.f_82481_ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < ARRIVED) {
            target = null;
            return Vec3.f_82478_;
        }
        double step = Math.min(distance, BASE_SPEED * speed) / distance;
        return new Vec3(dx * step, 0, dz * step);
    }
}
