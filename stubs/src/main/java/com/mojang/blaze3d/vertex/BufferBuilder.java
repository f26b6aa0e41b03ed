// Stand-in for Minecraft's BufferBuilder: records the vertices it is given, between begin and end, and draws nothing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * The capacity is ignored, and each vertex keeps only its colour: the position, texture, overlay,
 * light and normal calls record nothing, unlike Minecraft's builder, which writes every element of
 * the format into its byte buffer.
 */
public class BufferBuilder implements VertexConsumer {
    private final List<Vertex> vertices = new ArrayList<>();
    private boolean building;

    // The colour of the vertex being built, kept by m_5752_.
    private int colour = 0xFFFFFFFF;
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
        vertices.clear();
        started = false;
    }

    /** Stops recording and hands over what was recorded. */
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer(List.copyOf(vertices));
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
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
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int overlay) {
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int light) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        if (!started) {
            throw new IllegalStateException("No vertex position was given");
        }
        vertices.add(new Vertex(colour));
        colour = 0xFFFFFFFF;
        started = false;
    }

    /** One recorded vertex: its colour, packed ARGB. */
    public record Vertex(int colour) {}

    /** What a finished recording holds: its vertices. */
    public static final class RenderedBuffer {
        private final List<Vertex> vertices;

        RenderedBuffer(List<Vertex> vertices) {
            this.vertices = vertices;
        }

        public List<Vertex> vertices() {
            return vertices;
        }
    }
}
