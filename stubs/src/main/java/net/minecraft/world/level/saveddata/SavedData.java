// Stand-in for Minecraft's SavedData: data kept with a level by name, written out when marked dirty.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** Writes the data into the tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** Marks the data as changed, so it is written at the next save. */
    public void m_77762_() {
        dirty = true;
    }

    public boolean m_77764_() {
        return dirty;
    }

    /** Clears or sets the changed mark. */
    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }
}
