// Stand-in for Minecraft's CraftingContainer: a crafting grid of stacks, row by row.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface CraftingContainer {
    /** How many places the grid has. */
    int m_6643_();

    /** The stack at the place, counted row by row; empty when there is none. */
    ItemStack m_8020_(int index);

    void m_6836_(int index, ItemStack stack);

    int m_39347_();

    int m_39346_();
}
