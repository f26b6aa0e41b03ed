// Stand-in for Minecraft's RenderSystem: keeps the shader and matrices it is given, draws and clears nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public final class RenderSystem {
    @Nullable
    private static ShaderInstance shader;
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f projectionMatrix = new Matrix4f();

    /**
     * This body is empty, as are the depth and cull switches below, unlike Minecraft's
     * RenderSystem, which sets this OpenGL state through GlStateManager.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void enableDepthTest() {
    }

    /** Sets the depth comparison, an OpenGL constant such as GL_LEQUAL. */
    public static void depthFunc(int function) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    /** Clears the buffers in the mask: there are none, so nothing happens. */
    public static void clear(int mask, boolean checkError) {
    }

    /** Sets the shader the next draws use, from the supplier. */
    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    /** The shader last set, null before any. */
    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    /** The model-view matrix draws start from. */
    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    /** The projection matrix draws use. */
    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }
}
