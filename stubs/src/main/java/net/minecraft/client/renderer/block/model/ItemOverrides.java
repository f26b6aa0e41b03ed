// Stand-in for Minecraft's ItemOverrides: the model overrides an item model picks from by item properties.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    /** No overrides. */
    public static final ItemOverrides f_111734_ = new ItemOverrides();

    private ItemOverrides() {}
}
