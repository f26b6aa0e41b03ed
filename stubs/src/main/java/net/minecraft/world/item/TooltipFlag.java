// Stand-in for Minecraft's TooltipFlag: whether a tooltip shows its advanced lines.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** The ordinary tooltip. */
    TooltipFlag f_256752_ = new Default();

    /** A plain flag. */
    record Default() implements TooltipFlag {
    }
}
