// Stand-in for Minecraft's GlConst: the OpenGL constant values the game passes to its render system.
package com.mojang.blaze3d.platform;

public final class GlConst {
    /** The depth buffer's bit in a clear mask. */
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
}
