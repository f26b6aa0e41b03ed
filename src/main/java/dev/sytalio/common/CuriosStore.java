/*
 * Reads and checks this mod's gear slots through the Curios API. stack returns the first stack of
 * the named slot type, and returns an empty stack when the player has no Curios inventory, the
 * slot type is absent or it has no slots. fits checks index 0, the same slot that stack reads.
 */
package dev.sytalio.common;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

/** The Curios-backed store, used only when Curios is loaded. */
final class CuriosStore implements GearSlots.Store {

    @Override
    public ItemStack stack(Player player, String slot) {
        return CuriosApi.getCuriosInventory(player)
                .resolve()
                .flatMap(inv -> inv.getStacksHandler(slot))
                .filter(handler -> handler.getStacks().getSlots() > 0)
                .map(handler -> handler.getStacks().getStackInSlot(0))
                .orElse(ItemStack.f_41583_);
    }

    @Override
    public boolean fits(Player player, String slot, ItemStack stack) {
        return CuriosApi.isStackValid(new SlotContext(slot, player, 0, false, true), stack);
    }
}
