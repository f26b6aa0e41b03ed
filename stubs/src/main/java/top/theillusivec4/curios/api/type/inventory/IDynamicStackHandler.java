// Stand-in for Curios' IDynamicStackHandler: the stacks of one slot type, by index.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

public interface IDynamicStackHandler {
    int getSlots();

    /** The stack at the index, an empty stack where nothing is held. */
    ItemStack getStackInSlot(int slot);

    void setStackInSlot(int slot, ItemStack stack);
}
