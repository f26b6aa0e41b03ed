// Stand-in for Minecraft's GameRenderer: holds the game's core shaders.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);

    /** The shader for vertices with position and colour. */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }
}
