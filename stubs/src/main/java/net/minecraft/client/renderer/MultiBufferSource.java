// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer for each render type.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** The consumer that records vertices for the type. */
    VertexConsumer m_6299_(RenderType type);

    /**
     * Keeps one recording buffer per render type; ending a type's batch moves what it recorded to the type's
     * drawn vertices, where nothing further happens to them.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private final Map<RenderType, List<BufferBuilder.Vertex>> drawn = new HashMap<>();

        public BufferSource() {
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return open.computeIfAbsent(type, wanted -> {
                BufferBuilder builder = new BufferBuilder(256);
                builder.m_166779_(wanted.m_173186_(), wanted.m_110508_());
                return builder;
            });
        }

        /** Ends the type's batch: its recorded vertices count as drawn. */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = open.remove(type);
            if (builder != null) {
                drawn.computeIfAbsent(type, wanted -> new ArrayList<>()).addAll(builder.m_231175_().vertices());
            }
        }

        /** The vertices of the type's ended batches, in order. */
        public List<BufferBuilder.Vertex> drawn(RenderType type) {
            return Collections.unmodifiableList(drawn.getOrDefault(type, List.of()));
        }
    }
}
