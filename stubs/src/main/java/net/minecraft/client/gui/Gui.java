// Stand-in for Minecraft's Gui: the in-game HUD; it keeps the message shown above the hotbar.
package net.minecraft.client.gui;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    protected final Minecraft f_92986_;
    @Nullable
    private Component overlayMessage;
    private boolean animateOverlayMessage;

    public Gui(Minecraft minecraft) {
        this.f_92986_ = minecraft;
    }

    /** Shows the message above the hotbar; animated messages cycle their colour. */
    public void m_93063_(Component message, boolean animate) {
        this.overlayMessage = message;
        this.animateOverlayMessage = animate;
    }

    /** The message above the hotbar, null when none was shown. */
    @Nullable
    public Component overlayMessage() {
        return overlayMessage;
    }

    public boolean overlayMessageAnimated() {
        return animateOverlayMessage;
    }
}
