// Stand-in for Minecraft's Screen: a titled GUI screen sized by init, holding its widgets, drawing them and passing input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    @Nullable
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    /** Opens the screen at the size given: its widgets are built afresh by init(). */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** Builds the widgets; the screen's size is known here. */
    protected void m_7856_() {
    }

    /** Drops the widgets and the focus and builds them again. */
    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    protected void m_169413_() {
        children.clear();
        renderables.clear();
    }

    /** Adds a widget that is drawn and takes input, in that order after the ones before. */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** Draws the widgets. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Darkens the whole screen behind the widgets. */
    public void m_280273_(GuiGraphics graphics) {
        // The fill is always this flat dark colour; Minecraft's screen draws a gradient over the
        // world while a level is loaded and the dirt texture when none is.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** Once a client tick while open. */
    public void m_86600_() {
    }

    /** Whether the game pauses while the screen is open. */
    public boolean m_7043_() {
        return true;
    }

    public boolean m_6913_() {
        return true;
    }

    /** Called as the screen is replaced or closed. */
    public void m_7861_() {
    }

    /** Closes the screen. */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        // This stub moves no focus with Tab or the arrow keys; Minecraft's screen uses those keys
        // to move the focus between widgets before it passes other keys on.
        return super.m_7933_(key, scanCode, modifiers);
    }
}
