// Stand-in for Minecraft's DyeColor: the dye colours the mod names, with their colour components.
package net.minecraft.world.item;

/**
 * Only three of Minecraft's sixteen colours, so ordinals differ.
 */
public enum DyeColor {
    YELLOW(0xFED83D),
    BLUE(0x3C44AA),
    GREEN(0x5E7C16);

    private final float[] components;

    DyeColor(int rgb) {
        this.components = new float[] {(rgb >> 16 & 0xFF) / 255.0F, (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F};
    }

    /** Red, green and blue, each 0 to 1. */
    public float[] m_41068_() {
        return components;
    }
}
