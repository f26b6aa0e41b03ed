// Stand-in for Minecraft's Enchantment: a kind of enchantment, known by its id.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    private final ResourceLocation id;

    /**
     * Minecraft's Enchantment holds no id of its own; the enchantment registry names it.
     */
    Enchantment(ResourceLocation id) {
        this.id = id;
    }

    /** The id written into a stack's "Enchantments" entries. */
    public ResourceLocation id() {
        return id;
    }

    @Override
    public String toString() {
        return "Enchantment[" + id + "]";
    }
}
