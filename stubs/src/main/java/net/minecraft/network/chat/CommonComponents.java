// Stand-in for Minecraft's CommonComponents: the shared texts the mod names (the "Done" button's label).
package net.minecraft.network.chat;

public class CommonComponents {
    /** "Done", as on buttons that close a screen. */
    public static final Component f_130655_ = Component.m_237115_("gui.done");
}
