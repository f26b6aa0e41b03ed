// Stand-in for Minecraft's RenderSystem: keeps the last render state it is set to, draws and clears nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static boolean blend;
    private static boolean depthTest;
    private static int depthFunc;
    private static boolean cull = true;
    @Nullable
    private static ShaderInstance shader;
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f projectionMatrix = new Matrix4f();

    private RenderSystem() {}

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    /** Sets the depth comparison, an OpenGL constant such as GL_LEQUAL. */
    public static void depthFunc(int function) {
        depthFunc = function;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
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
