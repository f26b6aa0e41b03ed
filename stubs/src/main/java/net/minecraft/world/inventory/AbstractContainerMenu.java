// Stand-in for Minecraft's AbstractContainerMenu: an open menu's slots and the stack on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;

    /**
     * Type and id are dropped here; Minecraft keeps them as the menu type and container id.
     */
    protected AbstractContainerMenu(@Nullable MenuType<?> type, int id) {
    }

    /** Adds a new, empty slot. */
    protected Slot m_38897_(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public Slot m_38853_(int index) {
        return slots.get(index);
    }

    /** The stack on the cursor. */
    public ItemStack m_142621_() {
        return carried;
    }

    /** Called when a slot's stack is set. */
    public void m_6199_(Slot changed) {
    }

    /** Shift-click: moves the slot's stack elsewhere and returns what moved. */
    public abstract ItemStack m_7648_(Player player, int slot);

    /** Whether the player may keep the menu open. */
    public abstract boolean m_6875_(Player player);
}
