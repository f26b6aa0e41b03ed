// Stand-in for Minecraft's CraftingBookCategory: where the recipe book files a crafting recipe.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    /**
     * Only MISC exists here; Minecraft also has building, redstone and equipment categories.
     */
    MISC
}
