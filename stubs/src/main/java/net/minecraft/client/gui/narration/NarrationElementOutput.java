// Stand-in for Minecraft's NarrationElementOutput: where an element puts the texts the narrator is to read.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void m_169146_(NarratedElementType type, Component text);
}
