// Stand-in for Minecraft's SectionPos: converts between block and 16-block section coordinates.
package net.minecraft.core;

public class SectionPos {
    /** The section holding the block coordinate. */
    public static int m_123171_(int block) {
        return block >> 4;
    }

    /** The lowest block coordinate of the section. */
    public static int m_123223_(int section) {
        return section << 4;
    }
}
