// Stand-in for Minecraft's PoseStack: a stack of poses, each a position matrix with its normal matrix.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    /** A stack holding one identity pose. */
    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** Moves the top pose. */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    /** Moves the top pose. */
    public void m_252880_(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    /** Scales the top pose; the normal matrix takes the inverse scale, so normals stay at right angles to faces. */
    public void m_85841_(float x, float y, float z) {
        Pose top = poses.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            // A uniform scale only flips normals when it is negative.
            if (x < 0.0F) {
                top.normal.scale(-1.0F);
            }
        } else {
            // Minecraft's PoseStack also multiplies these three factors by the inverse cube root
            // of their product; this stub applies them as they are, so its normal matrix is not
            // rescaled the same way.
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    /** Turns the top pose by the rotation. */
    public void m_252781_(Quaternionf rotation) {
        Pose top = poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** Pushes a copy of the top pose. */
    public void m_85836_() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    /** Pops the top pose; the last one cannot be popped. */
    public void m_85849_() {
        if (poses.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.removeLast();
    }

    /** The top pose. */
    public Pose m_85850_() {
        return poses.getLast();
    }

    /** One pose: the position matrix and the matrix normals are carried by. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** The position matrix. */
        public Matrix4f m_252922_() {
            return pose;
        }

        /** The normal matrix. */
        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
