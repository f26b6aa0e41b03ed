// Stand-in for Blaze3D's InputConstants: input kinds.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    /** The kind of input a key code belongs to. */
    public enum Type {
        /** Keyboard keys by GLFW key code. */
        KEYSYM,
        /** Mouse buttons by GLFW button number. */
        MOUSE;
    }
}
