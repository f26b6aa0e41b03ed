// Stand-in for Minecraft's InventoryMenu: the menu a player has open when no other is, holding only the stack on the cursor.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        // No slots here; Minecraft's player menu holds crafting, armour, inventory and offhand
        // slots.
        super(null, 0);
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
