// Stand-in for Minecraft's VertexBuffer: checks it is bound for uploads and draws, and draws nothing.
package com.mojang.blaze3d.vertex;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    /** The buffer bound now, null when none is. */
    @Nullable
    private static VertexBuffer bound;

    private boolean closed;

    public VertexBuffer(Usage usage) {
    }

    /** Binds this buffer, for uploads and draws. */
    public void m_85921_() {
        if (closed) {
            throw new IllegalStateException("Vertex buffer is closed");
        }
        bound = this;
    }

    /** Unbinds whatever buffer is bound. */
    public static void m_85931_() {
        bound = null;
    }

    /** Replaces the buffer's contents with the recording; it must be bound. */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        // The recording is discarded here, where Minecraft's buffer uploads its vertex and index
        // data to the GPU.
        checkBound();
    }

    /** Draws the contents with the matrices and shader: as there is no renderer, nothing is drawn. */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, @Nullable ShaderInstance shader) {
        checkBound();
    }

    private void checkBound() {
        if (bound != this) {
            throw new IllegalStateException("Vertex buffer is not bound");
        }
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) {
            bound = null;
        }
    }

    /** How often the contents are expected to change. */
    public enum Usage {
        STATIC
    }
}
