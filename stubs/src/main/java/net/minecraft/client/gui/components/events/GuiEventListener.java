// Stand-in for Minecraft's GuiEventListener: something on a screen that takes mouse and key input and may hold the focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** A mouse button went down at the point; true when taken. */
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** A mouse button came up at the point; true when taken. */
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** The mouse moved by (dragX, dragY) with a button held; true when taken. */
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** The wheel turned by delta (positive away from the user); true when taken. */
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** A key went down (GLFW key code); true when taken. */
    default boolean m_7933_(int key, int scanCode, int modifiers) {
        return false;
    }

    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    default void m_93692_(boolean focused) {
    }

    default boolean m_93696_() {
        return false;
    }
}
