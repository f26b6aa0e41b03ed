// Stand-in for Minecraft's DefaultVertexFormat: the vertex formats the game's render types use.
package com.mojang.blaze3d.vertex;

/**
 * These formats carry only a name, none of the real formats' elements.
 */
public final class DefaultVertexFormat {
    /** Blocks in the level: position, colour, texture, light, normal. */
    public static final VertexFormat f_85811_ = new VertexFormat("block");
    /** Entities: position, colour, texture, overlay, light, normal. */
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
    /** Position and colour. */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    /** Position, colour and normal, as lines use. */
    public static final VertexFormat f_166851_ = new VertexFormat("position_color_normal");
}
