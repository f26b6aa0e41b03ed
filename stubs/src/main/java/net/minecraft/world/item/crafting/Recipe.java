// Stand-in for Minecraft's Recipe: what a container must hold for the recipe, and what it makes.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C> {
    /** Whether the container holds what the recipe asks for. */
    boolean m_5818_(C container, Level level);

    /** What the recipe makes; empty for recipes whose result depends on the container. */
    ItemStack m_8043_(RegistryAccess registries);

    /** The ingredients, in the recipe's order; none for recipes that read the container themselves. */
    default List<Ingredient> m_7527_() {
        // Minecraft's default gives a new list that can be added to; this one cannot.
        return List.of();
    }
}
