// Stand-in for Minecraft's Inventory: a player's 36 slots (hotbar first), 4 armour slots and the offhand, with the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> f_35974_ = slots(36);
    public final List<ItemStack> f_35975_ = slots(4);
    public final List<ItemStack> f_35976_ = slots(1);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> slots(int size) {
        return new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_)) {
            @Override
            public ItemStack set(int index, ItemStack stack) {
                // A null stack is kept as the empty stack, unlike Minecraft's NonNullList, which
                // throws on null.
                return super.set(index, stack == null ? ItemStack.f_41583_ : stack);
            }
        };
    }

    /** The list holding a slot index (main 0-35, armour 36-39, offhand 40) and its index there. */
    private List<ItemStack> part(int slot) {
        return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_;
    }

    private static int local(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    public int m_6643_() {
        return 41;
    }

    public ItemStack m_8020_(int slot) {
        return slot < 0 || slot >= m_6643_() ? ItemStack.f_41583_ : part(slot).get(local(slot));
    }

    public void m_6836_(int slot, ItemStack stack) {
        part(slot).set(local(slot), stack);
    }

    public ItemStack m_36056_() {
        return f_35974_.get(f_35977_);
    }

    /**
     * Puts the stack in: first onto matching stacks (selected slot, offhand, then the rest), then
     * into empty main slots. The given stack shrinks by what went in; true when all of it did. A
     * creative player takes everything.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        List<Integer> order = new ArrayList<>();
        order.add(f_35977_);
        order.add(40);
        for (int i = 0; i < 36; i++) if (i != f_35977_) order.add(i);
        int max = stack.m_41720_().m_41459_();
        for (int slot : order) {
            ItemStack there = m_8020_(slot);
            if (!there.m_41619_() && ItemStack.m_150942_(there, stack) && there.m_41613_() < max) {
                int moved = Math.min(max - there.m_41613_(), stack.m_41613_());
                there.m_41769_(moved);
                stack.m_41774_(moved);
                if (stack.m_41619_()) return true;
            }
        }
        for (int slot = 0; slot < 36 && !stack.m_41619_(); slot++) {
            if (f_35974_.get(slot).m_41619_()) {
                f_35974_.set(slot, stack.m_41620_(Math.min(max, stack.m_41613_())));
            }
        }
        if (!stack.m_41619_() && f_35978_.m_150110_().f_35937_) stack.m_41764_(0);
        return stack.m_41619_();
    }

    public int m_18947_(Item item) {
        int count = 0;
        for (int slot = 0; slot < m_6643_(); slot++) {
            if (m_8020_(slot).m_150930_(item)) count += m_8020_(slot).m_41613_();
        }
        return count;
    }

    public boolean m_7983_() {
        for (int slot = 0; slot < m_6643_(); slot++) {
            if (!m_8020_(slot).m_41619_()) return false;
        }
        return true;
    }

    public void m_6211_() {
        for (int slot = 0; slot < m_6643_(); slot++) m_6836_(slot, ItemStack.f_41583_);
    }
}
