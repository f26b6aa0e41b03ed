// Stand-in for Blaze3D's InputConstants: input kinds and keys.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    /** The kind of input a key code belongs to. */
    public enum Type {
        /** Keyboard keys by GLFW key code. */
        KEYSYM,
        /** Mouse buttons by GLFW button number. */
        MOUSE;

        /** The key of this kind with the code. */
        public Key m_84895_(int code) {
            return new Key(this, code);
        }
    }

    /** One key: a kind and a code. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
