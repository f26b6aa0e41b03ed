// Stand-in for Minecraft's Tag: a value in a tag tree (here a compound or a list).
package net.minecraft.nbt;

public interface Tag {

    /** The type id: 9 for a list, 10 for a compound. */
    byte m_7060_();

    /** A deep copy. */
    Tag m_6426_();
}
