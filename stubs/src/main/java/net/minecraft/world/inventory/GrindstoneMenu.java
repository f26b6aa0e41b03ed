// Stand-in for Minecraft's GrindstoneMenu: two inputs and a result. One enchanted item comes out bare; two worn items of one kind come out joined.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GrindstoneMenu extends AbstractContainerMenu {
    private static final String ENCHANTMENTS = "Enchantments";
    /** The share of the durability the grindstone adds when it joins two items, in percent. */
    private static final int BONUS_PERCENT = 5;

    private final Slot top;
    private final Slot bottom;
    private final Slot result;

    public GrindstoneMenu(int id, Inventory inventory) {
        super(null, id);
        this.top = m_38897_(new Slot(this));
        this.bottom = m_38897_(new Slot(this));
        this.result = m_38897_(new Slot(this));
    }

    @Override
    public void m_6199_(Slot changed) {
        if (changed != result) result.m_5852_(createResult());
    }

    private ItemStack createResult() {
        ItemStack a = top.m_7993_(), b = bottom.m_7993_();
        if (a.m_41619_() && b.m_41619_()) return ItemStack.f_41583_;
        if (a.m_41619_() || b.m_41619_()) {
            ItemStack one = a.m_41619_() ? b : a;
            return enchanted(one) ? bare(one.m_41777_()) : ItemStack.f_41583_;
        }
        boolean joinable = a.m_150930_(b.m_41720_()) && a.m_41613_() == 1 && b.m_41613_() == 1 && a.m_41763_()
                && a.m_41720_().isRepairable(a) && b.m_41720_().isRepairable(b);
        if (!joinable) return ItemStack.f_41583_;
        int max = a.m_41776_();
        int left = (max - a.m_41773_()) + (max - b.m_41773_()) + max * BONUS_PERCENT / 100;
        ItemStack joined = bare(a.m_41777_());
        joined.m_41721_(Math.max(0, max - left));
        return joined;
    }

    private static boolean enchanted(ItemStack stack) {
        return stack.m_41783_() != null && stack.m_41783_().m_128441_(ENCHANTMENTS);
    }

    /**
     * Removes the whole enchantment tag, curses too, unlike Minecraft, which keeps curses and
     * recomputes the repair cost.
     */
    private static ItemStack bare(ItemStack stack) {
        stack.m_41749_(ENCHANTMENTS);
        return stack;
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
