// Stand-in for Minecraft's ObjectSelectionList: a selection list whose rows each say what they are, for the narrator.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
    }

    /** Narrates the selected row. */
    public void m_142291_(NarrationElementOutput output) {
        E selected = m_93511_();
        // Only the selected row's title is narrated here; Minecraft's list also narrates the row's
        // place in the list.
        if (selected != null) output.m_169146_(NarratedElementType.TITLE, selected.m_142172_());
    }

    /** A row that can say what it is. */
    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> {
        public abstract Component m_142172_();
    }
}
