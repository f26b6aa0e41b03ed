// Stand-in for Minecraft's RecipeType: the kind of a recipe, by what makes it (the crafting grid).
package net.minecraft.world.item.crafting;

import net.minecraft.world.inventory.CraftingContainer;

public final class RecipeType<T extends Recipe<?>> {
    /** Recipes of the crafting grid. */
    public static final RecipeType<Recipe<CraftingContainer>> f_44107_ = new RecipeType<>("crafting");

    private final String name;

    private RecipeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
