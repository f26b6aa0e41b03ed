// Stand-in for Minecraft's RepairItemRecipe: two worn items of one kind in the grid make one with their durability joined.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RepairItemRecipe implements Recipe<CraftingContainer> {
    private final ResourceLocation id;

    public RepairItemRecipe(ResourceLocation id, CraftingBookCategory category) {
        // The category is dropped in this stub; in Minecraft, CustomRecipe keeps it and category()
        // returns it.
        this.id = id;
    }

    /**
     * Whether the grid holds exactly two single items of the same kind that wear and may be repaired the
     * ordinary way.
     */
    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        List<ItemStack> found = new ArrayList<>();
        for (int i = 0; i < grid.m_6643_(); i++) {
            ItemStack stack = grid.m_8020_(i);
            if (!stack.m_41619_()) found.add(stack);
        }
        if (found.size() != 2) return false;
        ItemStack a = found.get(0), b = found.get(1);
        return a.m_150930_(b.m_41720_()) && a.m_41613_() == 1 && b.m_41613_() == 1
                && a.m_41763_() && a.m_41720_().isRepairable(a) && b.m_41720_().isRepairable(b);
    }

    /** The result depends on the grid, so there is no fixed one. */
    @Override
    public ItemStack m_8043_(RegistryAccess registries) {
        return ItemStack.f_41583_;
    }

    @Override
    public String toString() {
        return "RepairItemRecipe[" + id + "]";
    }
}
