// Stand-in for Minecraft's Gui: the in-game HUD; it shows nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    public Gui(Minecraft minecraft) {
    }

    /** Shows the message above the hotbar; nothing is shown here. */
    public void m_93063_(Component message, boolean animate) {
    }
}
