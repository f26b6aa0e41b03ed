package dev.sytalio.common;

import dev.sytalio.item.BoardItem;
import dev.sytalio.item.SnowRakeItem;
import dev.sytalio.item.SnowShovelItem;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class GearRepair {

    private GearRepair() {}

    @SubscribeEvent
    public static void onAnvil(AnvilUpdateEvent event) {
        ItemStack gear = event.getLeft();
        ItemStack material = event.getRight();
        Item item = gear.m_41720_();

        // Two shovels are never combined at the anvil.
        if (item instanceof SnowShovelItem && material.m_41720_() instanceof SnowShovelItem) {
            refuse(event);
            return;
        }

        // Repair only this mod's gear, and only with its repair material; each item restores a quarter.
        if ((!(item instanceof BoardItem) && !(item instanceof SnowRakeItem) && !(item instanceof SnowShovelItem))
                || !gear.m_41768_() || !item.m_6832_(gear, material)) {
            return;
        }

        // Each material item restores a quarter of the maximum damage, rounded down.
        int perIngot = gear.m_41776_() / 4;
        // Uses only as many items as needed, rounding up; e.g. max 100, damage 60 and 5 in hand
        // give 25 per item, 3 items, damage 0.
        int ingots = Math.min(material.m_41613_(), (gear.m_41773_() + perIngot - 1) / perIngot);
        ItemStack out = gear.m_41777_();
        out.m_41721_(Math.max(0, gear.m_41773_() - ingots * perIngot));
        rename(out, event.getName());
        event.setOutput(out);
        // Consumes the same number of items as it charges in levels.
        event.setMaterialCost(ingots);
        event.setCost(ingots);
    }

    /** Cancels the anvil result and clears its output slot. */
    private static void refuse(AnvilUpdateEvent event) {
        event.setCanceled(true);
        // The player can be null; when the anvil is open, slot 2 is its output, which is emptied.
        if (event.getPlayer() != null && event.getPlayer().f_36096_ instanceof AnvilMenu anvil) {
            anvil.m_38853_(2).m_5852_(ItemStack.f_41583_);
        }
    }

    /** Applies the anvil's name field: blank clears a custom name, a different name sets it. */
    private static void rename(ItemStack out, String name) {
        // A null name leaves the name as it was.
        if (name == null) {
            return;
        }
        if (name.isBlank()) {
            out.m_41787_();
        } else if (!name.equals(out.m_41786_().getString())) {
            out.m_41714_(Component.m_237113_(name));
        }
    }
}
