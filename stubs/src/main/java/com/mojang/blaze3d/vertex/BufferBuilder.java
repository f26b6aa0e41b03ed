// Stand-in for Minecraft's BufferBuilder: records the vertices it is given, between begin and end, and draws nothing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final List<Vertex> vertices = new ArrayList<>();
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;

    // The vertex being built, written by the element calls and kept by m_5752_.
    private float x, y, z;
    private int colour = 0xFFFFFFFF;
    private float u, v;
    private int overlay, light;
    private float normalX, normalY, normalZ;
    private boolean started;

    /** A builder with room for about this many bytes; the recording grows as needed. */
    public BufferBuilder(int capacity) {
    }

    /** Starts recording shapes of the mode in the format; fails while already recording. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        building = true;
        this.mode = mode;
        this.format = format;
        vertices.clear();
        started = false;
    }

    /** Stops recording and hands over what was recorded. */
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer(mode, format, List.copyOf(vertices));
    }

    /** The vertices recorded since the last begin, in order. */
    public List<Vertex> vertices() {
        return Collections.unmodifiableList(vertices);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        started = true;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        colour = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int overlay) {
        this.overlay = overlay;
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int light) {
        this.light = light;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        normalX = x;
        normalY = y;
        normalZ = z;
        return this;
    }

    @Override
    public void m_5752_() {
        if (!started) {
            throw new IllegalStateException("No vertex position was given");
        }
        vertices.add(new Vertex(x, y, z, colour, u, v, overlay, light, normalX, normalY, normalZ));
        colour = 0xFFFFFFFF;
        u = v = 0;
        overlay = light = 0;
        normalX = normalY = normalZ = 0;
        started = false;
    }

    /** One recorded vertex; the colour is packed ARGB. */
    public record Vertex(float x, float y, float z, int colour, float u, float v, int overlay, int light,
                         float normalX, float normalY, float normalZ) {}

    /** What a finished recording holds: its mode, format and vertices. */
    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final List<Vertex> vertices;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, List<Vertex> vertices) {
            this.mode = mode;
            this.format = format;
            this.vertices = vertices;
        }

        public VertexFormat.Mode mode() {
            return mode;
        }

        public VertexFormat format() {
            return format;
        }

        public List<Vertex> vertices() {
            return vertices;
        }
    }
}
