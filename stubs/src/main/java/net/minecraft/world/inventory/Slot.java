// Stand-in for Minecraft's Slot: one place in a menu holding a stack; setting it tells the menu.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    private final AbstractContainerMenu menu;
    private ItemStack stack = ItemStack.f_41583_;

    public Slot(AbstractContainerMenu menu) {
        this.menu = menu;
    }

    public ItemStack m_7993_() {
        return stack;
    }

    /** Puts the stack in the slot; the menu then reacts to the change. */
    public void m_5852_(ItemStack stack) {
        this.stack = stack;
        menu.m_6199_(this);
    }
}
