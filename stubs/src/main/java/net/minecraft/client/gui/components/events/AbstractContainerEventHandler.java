// Stand-in for Minecraft's AbstractContainerEventHandler: hands mouse and key input on to its children and keeps the focused one.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public abstract class AbstractContainerEventHandler implements GuiEventListener {
    @Nullable
    private GuiEventListener focused;
    private boolean dragging;

    /** The children, in the order they take input. */
    public abstract List<? extends GuiEventListener> m_6702_();

    /** Moves the focus to the listener (null: to none). */
    public void m_7522_(@Nullable GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    public void m_7897_(boolean dragging) {
        this.dragging = dragging;
    }

    /** The first child under the point. */
    public Optional<GuiEventListener> m_94729_(double mouseX, double mouseY) {
        for (GuiEventListener child : m_6702_()) {
            if (child.m_5953_(mouseX, mouseY)) return Optional.of(child);
        }
        return Optional.empty();
    }

    /** The first child that takes the click gets the focus; a left click starts a drag. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) m_7897_(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        return m_94729_(mouseX, mouseY).filter(child -> child.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    /** Drags go to the focused child while a left-button drag lasts. */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return m_94729_(mouseX, mouseY).filter(child -> child.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }
}
