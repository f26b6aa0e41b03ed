// Stand-in for Minecraft's AnvilMenu: two inputs, a name field and a result slot. The result is what AnvilUpdateEvent's listeners offer; without one, only a rename of the left item.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;

public class AnvilMenu extends AbstractContainerMenu {
    private final Player player;
    private final Slot left;
    private final Slot right;
    private final Slot result;
    @Nullable
    private String itemName;
    private int cost;

    public AnvilMenu(int id, Inventory inventory) {
        super(null, id);
        this.player = inventory.f_35978_;
        this.left = m_38897_(new Slot(this));
        this.right = m_38897_(new Slot(this));
        this.result = m_38897_(new Slot(this));
    }

    @Override
    public void m_6199_(Slot changed) {
        if (changed != result) createResult();
    }

    /** Sets the name field and works out the result again. */
    public boolean m_39020_(String name) {
        itemName = name;
        createResult();
        return true;
    }

    /** The level cost of the offered result. */
    public int m_39028_() {
        return cost;
    }

    private void createResult() {
        ItemStack in = left.m_7993_();
        ItemStack with = right.m_7993_();
        if (in.m_41619_()) {
            offer(ItemStack.f_41583_, 0);
            return;
        }
        // The base cost given to listeners is always 0 here, unlike Minecraft, which passes the
        // cost worked out so far.
        AnvilUpdateEvent event = new AnvilUpdateEvent(in, with, itemName, 0, player);
        // A cancelled event leaves the result slot as it was.
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        if (!event.getOutput().m_41619_()) {
            offer(event.getOutput(), event.getCost());
        } else if (with.m_41619_() && itemName != null) {
            // A rename costs 1 level here, without the prior-work penalty Minecraft adds.
            offer(renamed(in), 1);
        } else {
            offer(ItemStack.f_41583_, 0);
        }
    }

    /** The left item under the name field's text (a blank field clears a custom name); empty if that changes nothing. */
    private ItemStack renamed(ItemStack in) {
        ItemStack out = in.m_41777_();
        if (itemName.isBlank()) out.m_41787_();
        else out.m_41714_(Component.m_237113_(itemName));
        return ItemStack.m_150942_(in, out) ? ItemStack.f_41583_ : out;
    }

    private void offer(ItemStack stack, int levels) {
        result.m_5852_(stack);
        cost = levels;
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
