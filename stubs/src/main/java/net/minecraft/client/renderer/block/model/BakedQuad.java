// Stand-in for Minecraft's BakedQuad: one four-vertex face of a baked model, as packed vertex data.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;
    private final boolean shade;
    private final boolean hasAmbientOcclusion;

    /** Vertex data is eight ints a vertex: x, y, z as float bits, colour, u, v as float bits, light, normal. */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade,
                     boolean hasAmbientOcclusion) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    /** The packed vertex data. */
    public int[] m_111303_() {
        return vertices;
    }

    /** The colour handler's tint index, -1 for none. */
    public int m_111305_() {
        return tintIndex;
    }

    /** The side the quad faces. */
    public Direction m_111306_() {
        return direction;
    }

    public TextureAtlasSprite m_173410_() {
        return sprite;
    }

    /** Whether the level's directional shading applies. */
    public boolean m_111307_() {
        return shade;
    }

    public boolean hasAmbientOcclusion() {
        return hasAmbientOcclusion;
    }
}
