// Stand-in for Minecraft's RenderType: names how vertices are drawn (mode, format, texture); the same request gives the same type.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    @Nullable
    private final ResourceLocation texture;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;

    private RenderType(String name, @Nullable ResourceLocation texture, VertexFormat.Mode mode, VertexFormat format) {
        this.name = name;
        this.texture = texture;
        this.mode = mode;
        this.format = format;
    }

    private static RenderType of(String name, @Nullable ResourceLocation texture, VertexFormat.Mode mode,
                                 VertexFormat format) {
        return TYPES.computeIfAbsent(texture == null ? name : name + "[" + texture + "]",
                key -> new RenderType(name, texture, mode, format));
    }

    /** Solid blocks of the level. */
    public static RenderType m_110451_() {
        return of("solid", null, VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
    }

    /** Entity models with cut-out transparency, drawn from both sides. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture, VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
    }

    /** Entity models with translucent texture. */
    public static RenderType m_110473_(ResourceLocation texture) {
        return of("entity_translucent", texture, VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
    }

    /** Lines, such as block outlines. */
    public static RenderType m_110504_() {
        return of("lines", null, VertexFormat.Mode.LINES, DefaultVertexFormat.f_166851_);
    }

    /** How its vertices make shapes. */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** What each of its vertices carries. */
    public VertexFormat m_110508_() {
        return format;
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && other.name.equals(name) && Objects.equals(other.texture, texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }
}
