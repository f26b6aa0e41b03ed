// Stand-in for Minecraft's ShaderInstance: a named shader program and the vertex format it reads; nothing is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;

    public ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    /**
     * Frees nothing here; Minecraft's close deletes the shader program.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "ShaderInstance[" + name + ", " + format + "]";
    }
}
