// Stand-in for Minecraft's VertexFormat: names the elements a vertex carries, and how vertices make shapes.
package com.mojang.blaze3d.vertex;

/**
 * Holds only a name, where Minecraft's format lists its vertex elements and their sizes.
 */
public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    /** How the vertices are joined into shapes. */
    public enum Mode {
        /** Every two vertices make a line. */
        LINES,
        /** Every three vertices make a triangle. */
        TRIANGLES,
        /** Every four vertices make a quad. */
        QUADS
    }
}
